/*
 * Remote interface taking MolSearchParams, answering with a boolean from search and an int from
 * matchCount.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.search.MolSearchParams;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface MolSearch extends Remote {
	
	boolean search(MolSearchParams params) throws RemoteException;

	int matchCount(MolSearchParams params) throws RemoteException;

}
