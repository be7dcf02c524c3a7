package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EvalTableScanner extends Remote {

	/**
	 * Returns a remote TableScan, from which hits are pulled with getNextHits.
	 */
	TableScan scan(TableScanInfo evalTableInfo, int keyData)
		throws RemoteException;

	/**
	 * Returns the number of rows which can be minimally found in
	 * the table by a query which involves the evaluation of the
	 * <code>chemTermInfo</code> term.
	 */
	int getHitCount(EvalChemTermInfo chemTermInfo) throws RemoteException;

}
