package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Runs user defined functions (implementations of JChemCartModule).
 */
public interface UserDefFunc extends Remote {
	/**
	 * Calls the function of the given class with the parameters split at the delimiter.
	 */
	String single(String className, String paramDelimiter, String params) throws RemoteException;
}
