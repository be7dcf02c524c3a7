package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.server.task.Resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Also a Resource, so it is handled with the other resources in the server task package.
 * dispose is declared here again, so that clients can call it remotely.
 */
public interface TableScan extends Remote, Resource {

	void dispose() throws Exception;

	int [] getNextHits() throws RemoteException;

	Long getSearchId() throws RemoteException;

}
