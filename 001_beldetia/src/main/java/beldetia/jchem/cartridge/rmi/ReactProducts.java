package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.server.task.Resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote cursor over the products of a reaction.
 */
public interface ReactProducts extends Remote, Resource {
	/**
	 * Returns the next chunk of products, or null when there are no more.
	 */
	String[] getNextProducts() throws RemoteException;

	void dispose() throws RemoteException;
}
