/*
 * Remote profiling interface: startSearchProfiling returns a primitive long, while
 * stopSearchProfiling and getSearchProfile take a Long search id, and stopping also receives an
 * OraSearchProfile. The last two methods build host descriptions.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.profiling.HostEnv;
import beldetia.jchem.cartridge.profiling.JcsrvHost;
import beldetia.jchem.cartridge.profiling.OraSearchProfile;
import beldetia.jchem.cartridge.profiling.SearchProfile;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JCartProfiler extends Remote {

	long startSearchProfiling() throws RemoteException;
	void stopSearchProfiling(Long searchId, OraSearchProfile oraSearchProfile) throws RemoteException;
	SearchProfile getSearchProfile(Long searchId) throws RemoteException;
	HostEnv createHostEnv() throws RemoteException;
	JcsrvHost createJcsrvHost() throws RemoteException;
}
