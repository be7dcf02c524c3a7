package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

/**
 * Thrown when the JChem version of the database and of the JChem Server differ.
 */
public class VersionMismatchException extends RemoteException {
	public VersionMismatchException(String message) {
		super(message);
	}
}
