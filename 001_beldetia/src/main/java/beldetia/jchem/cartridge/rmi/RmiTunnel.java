/*
 * Remote interface that passes an untyped Object through process and purges cached connections by
 * id.
 */
package beldetia.jchem.cartridge.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RmiTunnel extends Remote {

	Object process(Object input) throws RemoteException;

	void purgeConnectionCache(String connectionId) throws RemoteException;

}
