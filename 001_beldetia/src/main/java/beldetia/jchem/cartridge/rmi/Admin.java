package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.LicenseInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote administration calls; several declare plain Exception instead of only RemoteException.
 */
public interface Admin extends Remote {

	/**
	 * WrongPassword is declared apart from RemoteException, so callers can tell a rejected
	 * password from a transport failure.
	 */
	void execute(char[] password, String inputBinary) throws RemoteException, WrongPassword;

	GlobalMemoryInfo getGlobalMemoryInfo() throws RemoteException;

	TaskInfo[] getTaskInfos(String includeLongOpsOfThisUser) throws Exception;

	int killTask(String userName, Long taskId) throws Exception;

	int removeZombies(String userName) throws Exception;

	/**
	 * Takes the same user and rac_inst_name arguments as getAllJccCacheIds.
	 */
	void registerCacheIds(UserInfo userInfo, String cacheId, String rac_inst_name) throws RemoteException;

	String[] getAllJccCacheIds(UserInfo userInfo, String rac_inst_name) throws RemoteException;

	/**
	 * Returns the id of the cache in which the current server (the one
	 * running the method) has written error messages. These error messages
	 * can be retrieved from the <code>ErrorCache</code> server.
	 * 
	 * @return the id of the cache used by the current JChemCartridge server
	 * @see beldetia.jchem.cartridge.rmi.ErrorCache
	 */
	String getMyCacheId() throws RemoteException;

	String threadDump() throws RemoteException;

	String getProperty(String prop) throws RemoteException;

	LicenseInfo getLicenses(
		String licenseContent, String installer) throws RemoteException;
		
}
