package beldetia.jchem.cartridge.rmi;

import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Provides access to the remotely accessible servers and some information
 * about the environment.
 */
public interface Directory extends Remote {

	/**
	 * The name under which the directory is registered to an arbitrary
	 * rmi registry.
	 */
	String MY_RMI_REGISTRY_NAME = "jcc/Directory";
	
	/**
	 * Keys for get and getLocal. The string values, not the constant names, are what a lookup
	 * matches.
	 */
	String ADMIN_SERVER = "AdminServer";
	String ERROR_CACHE = "ErrorCache";
	String INDEX_SERVER = "IndexServer";
	String DML_SERVER = "DmlServer";
	String MOLSEARCH_SERVER = "MolSearchServer";
	String EVALUATOR_SERVER = "EvaluatorServer";
	String MISCELLANIOUS_SERVER = "MiscellaniousServer";
	/**
	 * SearchExInfoSupport looks up its JchemSearch under this key.
	 */
	String JCHEMSEARCH_SERVER = "JchemSearchServer";
	String EVALTABLESCANNER_SERVER = "EvalTableScanner";
	String REACTOR_SERVER = "Reactor";
	String TUNNEL = "Tunnel";
	String PROFILER = "Profiler";
	String USERDEFFUNC_SERVER = "UserDefFuncServer";
	String FORMULA_SEARCH_SERVER = "FormulaSearch";
	
	
	String[] getLocale() throws RemoteException;

	/**
	 * Returns the remote object of the server with the given name.
	 * @param serverName a name given to a server
	 * @return the remote instance of the server
	 */
	Remote get(String serverName) throws RemoteException;
	
	/**
	 * Returns the non-remote local instance of the server with the given name.
	 * 
	 * @param serverName a name given to a server
	 * @return the local instance of the server
	 */
	Object getLocal(String serverName) throws RemoteException;
	
	/**
	 * Checks if the client version is compatible with the jchem version of the
	 * server.
	 * 
	 * @throws RemoteException if not compatible
	 */
	void checkVersion(String jcsessionAtDbVersion) throws RemoteException;

	/**
	 * Returns a String representation of the environment (JChem version
	 * and other stuff).
	 * 
	 * @return the string representation of the environment
	 */
	String getEnvironment(UserInfo userInfo) throws RemoteException;
	
}
