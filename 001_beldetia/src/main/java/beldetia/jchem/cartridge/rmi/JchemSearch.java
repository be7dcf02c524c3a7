/*
 * Remote search interface in two styles: search returns a TableScan, while searchReturnSearchId
 * returns a Long id. getNextHits, getSearchExecInfo and disposeSearch take that id, and
 * SearchExInfoSupport reads screened counts through getSearchExecInfo.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.search.SearchExecInfo;
import beldetia.jchem.cartridge.tunnel.search.SearchInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JchemSearch extends Remote {

	TableScan search(SearchInfo searchInfo) throws RemoteException;

	int getHitCount(SearchInfo searchInfo) throws RemoteException;

	Long searchReturnSearchId(SearchInfo scanInfo) throws RemoteException;
	
	void disposeSearch(Long searchId) throws RemoteException;

	int [] getNextHits(Long searchId) throws RemoteException;

	SearchExecInfo getSearchExecInfo(Long searchId) throws RemoteException;

	String [] hitColorAndAlign(
		SearchInfo scanInfo, String subCode, String uniqueHits)
		throws RemoteException;
	
}
