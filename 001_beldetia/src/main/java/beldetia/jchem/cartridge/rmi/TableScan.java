package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.server.task.Resource;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Also a Resource, so it is handled with the other resources in the server task package.
 */
public interface TableScan extends Remote, Resource {

	int [] getNextHits() throws RemoteException;

	Long getSearchId() throws RemoteException;

}
