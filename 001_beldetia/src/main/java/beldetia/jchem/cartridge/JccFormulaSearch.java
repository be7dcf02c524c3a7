package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.FormulaSearch;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;

public class JccFormulaSearch {

	public static final String SUBFORMULA = "sub";
	public static final String EXACT = "exact";
	public static final String EXACT_SUBFORMULA = "exact_sub";

	/**
	 * @param target
	 * @param query
	 * @param options search options
	 * @param result array whose first element receives "1" on match, "0" otherwise.
	 * @return null if success, otherwise the handled error.
	 */
	public static String isMatching(String target, String query, String options, String[] result)
			throws Exception {
		try {
			FormulaSearch fs = (FormulaSearch)RmiDirectory.instance()
					.getServer("FormulaSearch");
			CxOptions cxOptions = new CxOptions(options);
			String searchType = cxOptions.getStringValue("t");

			// Only result[0] is written, so result must hold at least one element.
			result[0] = (fs.isMatching(target, query,searchType)) ? "1" : "0";
			return null;
		} catch (Throwable error) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(error);
		}
	}
}
