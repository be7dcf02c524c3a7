/*
 * RemoteException subtype that only forwards its message to the superclass.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.RemoteException;

public class KilledTaskException extends RemoteException {
	
	public KilledTaskException(String msg) {

		super(msg);
	}
	
}
