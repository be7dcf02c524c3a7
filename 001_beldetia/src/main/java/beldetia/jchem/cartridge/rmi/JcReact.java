/*
 * Remote interface with two reaction calls on a structure string and mechanism names: react
 * returns ReactProducts and takes extra flags and a timeout, while reactSimple returns a String.
 */
package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.SessionInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface JcReact extends Remote {

	ReactProducts react(
		String structure,
		String[] mechanisms,
		String options,
		boolean all,
		boolean asBlob,
		SessionInfo sessionInfo,
		int timeout) throws RemoteException;

	String reactSimple(
		String structure,
		String[] mechanisms,
		String options,
		boolean applyGetProperty,
		SessionInfo sessionInfo) throws RemoteException;

}
