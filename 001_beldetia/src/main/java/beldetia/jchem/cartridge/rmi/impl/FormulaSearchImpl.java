/*
 * Answers whether a target formula matches a query formula under a named search type, by setting
 * up a beldetia.sss.formula.FormulaSearch and asking it. Type names map to that class's constants
 * regardless of case, and searchTypeToString maps the constants back to the same names.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.FormulaSearch;

import java.rmi.RemoteException;

public class FormulaSearchImpl implements FormulaSearch {

    @Override
    public boolean isMatching(String target, String query, String searchType) throws RemoteException {
        // A new FormulaSearch is made for each call, so no state is kept between calls.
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
        // An unknown type name throws here, after target and query have both been accepted.
        fs.setSearchType(stringToSearchType(searchType));
        return fs.isMatching();
    }


	/*
	 * Conversion between numeric formula search type codes
	 * (1 = exact, 2 = exact_sub, 3 = sub) and their text names.
	 */
	public static String searchTypeToString(int searchType) {
		// The reverse of stringToSearchType: EXACT_SUBFORMULA gives "exact_sub", which maps back
		// to EXACT_SUBFORMULA.
		switch (searchType) {
			case beldetia.sss.formula.FormulaSearch.SUBFORMULA: return "sub";
			case beldetia.sss.formula.FormulaSearch.EXACT: return  "exact";
			case beldetia.sss.formula.FormulaSearch.EXACT_SUBFORMULA: return  "exact_sub";
			default: throw new IllegalArgumentException("Unexpected formula search type: " + searchType);
		}
	}
	
    private static int stringToSearchType(String searchType) {
        // Case is ignored, so "EXACT" and "Exact" both give EXACT; a null searchType throws
        // NullPointerException on this call.
        if (searchType.equalsIgnoreCase("sub")) {
            return beldetia.sss.formula.FormulaSearch.SUBFORMULA;
        } else if (searchType.equalsIgnoreCase("exact")) {
            return beldetia.sss.formula.FormulaSearch.EXACT;
        } else if (searchType.equalsIgnoreCase("exact_sub")) {
            return beldetia.sss.formula.FormulaSearch.EXACT_SUBFORMULA;
        } else {
            throw new IllegalArgumentException("Illegal formula search type: " + searchType);
        }
    }

}
