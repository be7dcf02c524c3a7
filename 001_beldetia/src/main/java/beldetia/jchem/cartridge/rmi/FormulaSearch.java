package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Each match is one remote call, so checking many formulas costs one round trip each.
 */
public interface FormulaSearch extends Remote {

	/**
	 * Matches a formula against a formula pattern.
	 * 
	 * @param formula the formula to match
	 * @param pattern the formula pattern
	 * @param options the recognition options separated by commas
	 */
	boolean isMatching(String formula, String pattern, String options)
		throws RemoteException;
	
}
