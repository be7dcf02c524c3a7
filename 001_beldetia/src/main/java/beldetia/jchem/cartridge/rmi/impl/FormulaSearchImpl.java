package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.FormulaSearch;

import java.rmi.RemoteException;

public class FormulaSearchImpl implements FormulaSearch {

    @Override
    public boolean isMatching(String target, String query, String searchType) throws RemoteException {
        // The target and query messages name which input was rejected and repeat its text.
        beldetia.sss.formula.FormulaSearch fs = new beldetia.sss.formula.FormulaSearch();
        try {
            fs.setTarget(target);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("Illegal target: " + iae.getMessage() + ": '" + target + "'");
        }
        try {
            fs.setQuery(query);
        } catch (IllegalArgumentException iae) {
        	throw new IllegalArgumentException("Illegal query: " + iae.getMessage() + ": '" + query + "'");
        }
        fs.setSearchType(stringToSearchType(searchType));
        return fs.isMatching();
    }


	/*
	 * Conversion between numeric formula search type codes
	 * (1 = exact, 2 = exact_sub, 3 = sub) and their text names.
	 */
	public static String searchTypeToString(int searchType) {
		// Inverse of stringToSearchType. The codes and names must change together.
		switch (searchType) {
			case 3: return "sub";
			case 1: return  "exact";
			case 2: return  "exact_sub";
			default: throw new IllegalArgumentException("Unexpected formula search type: " + searchType);
		}
	}
	
    private static int stringToSearchType(String searchType) {
        // The match is case-insensitive. Any other name is rejected.
        if (searchType.equalsIgnoreCase("sub")) {
            return 3;
        } else if (searchType.equalsIgnoreCase("exact")) {
            return 1;
        } else if (searchType.equalsIgnoreCase("exact_sub")) {
            return 2;
        } else {
            throw new IllegalArgumentException("Illegal formula search type: " + searchType);
        }
    }

}
