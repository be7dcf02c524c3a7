/*
 * RemoteException subtype carrying only a message given to the superclass.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class JccSecurityException extends RemoteException {
	
	public JccSecurityException(String msg) {
	
		super(msg);
	}
	
}
