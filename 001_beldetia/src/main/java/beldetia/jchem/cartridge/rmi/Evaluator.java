package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Evaluator extends Remote {

	/**
	 * Evaluates the query expression, optionally on the given molecule.
	 * 
	 * @param mol molecule as blob
	 * @param query the expression to evaluate
	 */
	String evaluate(byte[] mol, String query, String props)
		throws RemoteException;

	/**
	 * The numeric variant still returns a String; only the array variant changes the result type.
	 */
	String[] evaluateToArray(byte[] mol, String query, String props)
		throws RemoteException;

	String evaluateToNumeric(byte[] mol, String query, String props)
		throws RemoteException;
	
}
