/*
 * RemoteException subtype whose only constructor passes its message to the superclass.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class DuplicateStructureException extends RemoteException {
	
	public DuplicateStructureException(String message) {
		
		super(message);
	}
	
}
