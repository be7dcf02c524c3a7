/*
 * RemoteException subtype that hands its message straight to the superclass constructor.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class IllegalOptionException extends RemoteException {
	
	public IllegalOptionException(String message) {
	
		super(message);
	}
	
}
