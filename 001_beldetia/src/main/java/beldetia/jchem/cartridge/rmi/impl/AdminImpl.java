/*
 * Runs both the admin side of an RMI server and the command-line client that drives it. main
 * parses the arguments and builds a host:port descriptor from config. For "start" it calls
 * startServer, which sets the cache id, creates the DirectoryImpl, loads licenses and binds it in
 * a new registry; unless embedded, it then blocks on appDeath until the shutdown hook or the stop
 * command notifies it. Any other command looks up "AdminServer" remotely and calls threadDump or
 * execute, which checks the client host and the admin password before dispatching. The static
 * logger, embedded, promptForPassword and rmiServerDesc fields are shared by both paths.
 */
package beldetia.jchem.cartridge.rmi.impl;

import beldetia.jchem.cartridge.rmi.Admin;
import beldetia.jchem.cartridge.rmi.Directory;
import beldetia.jchem.cartridge.rmi.WrongPassword;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.servlets.indexing.CacheIdManagement;
import beldetia.jchem.cartridge.tunnel.GlobalMemoryInfo;
import beldetia.jchem.cartridge.tunnel.LicenseInfo;
import beldetia.jchem.cartridge.tunnel.TaskInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.Environment;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.cartridge.util.LoggingConfigurator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.license.License;
import beldetia.license.LicenseHandler;
import beldetia.util.MaskingCmdLinePasswdReader;
import beldetia.util.StringConverter;
import beldetia.util.StringUtil;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class AdminImpl implements Admin {
	/**
	 * Set to true only by mainNoSysExit; when true, startServer returns instead of waiting, and
	 * only the password-retry failure in main still calls System.exit.
	 */
	private static boolean embedded;
	private static Logger logger;
	/**
	 * Cleared by --no-pwprompt, after which getAdminPassword returns null; checkAdminPassword
	 * accepts null only when no admin.password is configured.
	 */
	private static boolean promptForPassword = true;
	private static RmiServerDesc rmiServerDesc;
	/**
	 * Monitor that startServer waits on; shutdown() and the JVM shutdown hook call notifyAll on it
	 * to release the waiting thread.
	 */
	private static Object appDeath = new Object();

	@Override
	public GlobalMemoryInfo getGlobalMemoryInfo() {
		return Environment.getInstance().getGlobalMemoryInfo();
	}

	@Override
	public TaskInfo[] getTaskInfos(String userId) throws Exception {
		return Task.getTaskInfos(userId);
	}

	@Override
	public int killTask(String userId, Long taskId) throws Exception {
		// Any Throwable goes to RmiExceptionHandler.handleError; 0 is returned only if that call
		// returns normally.
		try {
			return Task.killTask(userId, taskId);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return 0;
		}
	}

	@Override
	public int removeZombies(String userId) throws Exception {
		return Task.removeZombies(userId);
	}

	@Override
	public String threadDump() {
		// Writes one block per thread: its toString line, each frame prefixed with a tab and "at
		// ", then a blank line; frames are read from each thread again inside the loop.
		StringBuilder sb = new StringBuilder();
		Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
		for (Thread t : stacks.keySet()) {
			sb.append(t.toString()).append('\n');
			for (StackTraceElement ste : t.getStackTrace()) {
				sb.append("\tat ").append(ste.toString()).append('\n');
			}
			sb.append('\n');
		}

		return sb.toString();
	}

	/**
	 * Loads the license files from the specified directory.
	 */
	static public void loadLicenses() throws Exception {
		// loadLicenses is public and static, so it can be called before startServer or main has
		// set the logger; it is created here in that case.
		if (logger == null) {
			logger = Logger.getLogger(AdminImpl.class.getName());
		}
		String licDirName = JccConfig.getInstance().getProperty("license.dir");

		if (licDirName == null) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("No JCart property specified: license.dir. Trying in licenses...");
			}
			// Relative name, so it is resolved against the process working directory.
			licDirName = "licenses";
		}
		File licDir = new File(licDirName);
		// A missing directory is not an error; returning here leaves license lookup to
		// LicenseHandler's own default.
		if (!licDir.exists()) {
			if (logger.isLoggable(Level.INFO)) {
				logger.info(
						"Directory " + licDirName + " does not exist. Leaving it to LicenseHandler " +
						"to check the default location for licenses.");
			}
			return;
		}
		if (!licDir.isDirectory()) {
			throw new IllegalArgumentException(licDirName + " is not a directory.");
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Looking in " + licDir.getCanonicalPath() + " for license files...");
		}

		// list() returns bare names, so each path is rebuilt from licDirName; subdirectories are
		// only warned about, not searched, and every other entry is passed to setLicenseFile
		// whatever its extension.
		String[] licFiles = licDir.list();
		for (int i = 0; i < licFiles.length; i++) {
			String licFileName = licFiles[i];
			File licFile = new File(licDirName + File.separator + licFileName);
			if (licFile.isDirectory()) {
				logger.warning(licFile.getAbsolutePath() + " is a directory");
			} else {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Processing file " + licFile.getAbsolutePath());
				}
				LicenseHandler.getInstance().setLicenseFile(licFile.getAbsolutePath());
			}
		}
		// True only for an empty directory; a directory holding only subdirectories logs warnings
		// but not this message.
		if (licFiles.length == 0 && logger.isLoggable(Level.INFO)) {
			logger.info(
					"No license files found in " + licDir.getCanonicalPath() + ". Leaving it to LicenseHandler " +
					"to check the default location for licenses.");
		}
	}

	@Override
	public void execute(char[] password, String command) throws RemoteException, WrongPassword {
		String clientHost = null;
		try {
			// Read first so the WrongPassword log below can name the caller; outside an RMI call
			// this throws ServerNotActiveException, which lands in the Throwable branch.
			clientHost = UnicastRemoteObject.getClientHost();
			// The host check runs before the password check, and no command runs unless both pass.
			checkRemoteAdminAllowed();
			checkAdminPassword(password);

			if (command.equals("stop")) {
				shutdown();
			} else if (command.equals("reload")) {
				reload();
			} else if (command.equals("reinit-connection-caches")) {
				JccConfig.getInstance().load();
				JCartConnectionManager.getInstance().reinitializeAll();
			} else if (command.equals("purge-connection-caches")) {
				JccConfig.getInstance().load();
				JCartConnectionManager.getInstance().purgeCaches();
			} else if (command.startsWith("setpassword")) {
				// The new password is appended straight after the keyword, e.g. "setpasswordabc"
				// stores "abc"; processArgs builds commands in this form.
				String newpassword = command.substring("setpassword".length());
				setNewPassword(newpassword);
			} else if (command.startsWith("list")) {
				// Any command beginning with "list" comes here, but list() accepts only the exact
				// text "list result timers".
				list(command);
			} else {
				throw new RemoteException("Unknown command: " + command);
			}
		} catch (WrongPassword wp) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Wrong password from " + clientHost);
			}
			// Rethrown so the client's retry loop in main can catch it; all other throwables are
			// passed to handleError instead.
			throw wp;
		} catch (Throwable throwable) {
			System.err.println("throwable" + throwable.getClass().getName());
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	private void list(String command) {
		if (command.equals("list result timers")) {
			Task.listActiveTasks();
		} else {
			throw new IllegalArgumentException("Unknown list command: '" + command);
		}
	}

	private void checkRemoteAdminAllowed() throws IOException, ServerNotActiveException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("BEGIN");
		}

		// Defaults to false, so remote callers are refused unless remote.admin.allowed is "true"
		// in any letter case.
		boolean remoteAdminAllowed = false;

		String remoteAdminAllowedStr = JccConfig.getInstance().getProperty("remote.admin.allowed");
		if (remoteAdminAllowedStr != null) {
			remoteAdminAllowed = parseBoolean(remoteAdminAllowedStr);
		}

		// One-element array passed to isLocalClient; its first element is what the refusal message
		// reports as the caller.
		String[] clientHost = new String[1];
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("About to call islocalclient...");
		}
		if (!remoteAdminAllowed && !RmiExceptionHandler.isLocalClient(clientHost)) {
			String message = "AdminImpl: called from " + clientHost[0] + ". Only calls from the loopback address are accepted";
			System.err.println(message);
			if (logger.isLoggable(Level.INFO)) {
				logger.info(message);
			}
			throw new RemoteException(message);
		}
	} // checkRemoteAdminAllowed

	private boolean parseBoolean(String name) {
		return name != null && name.equalsIgnoreCase("true");
	}

	private void checkAdminPassword(char[] password) throws IOException, WrongPassword {
		String adminPassword = JccConfig.getInstance().getProperty("admin.password");
		if (logger.isLoggable(Level.FINE)) {
			logger.fine("adminPassword is " + (adminPassword == null || adminPassword.length() == 0 ? "not set" : "set"));
		}
		// A missing or empty admin.password lets every password through, including null or empty.
		if (adminPassword == null || adminPassword.length() == 0) {
			// no password set, assuming success
			return;
		}
		if (password == null || password.length == 0) {
			throw new WrongPassword();
		}

		// The stored value is passed through StringConverter.megfejt and compared with the
		// supplied one character by character after a length check; e.g. "abc" against "abd"
		// passes the length test and fails at index 2.
		String admPwd = StringConverter.megfejt(adminPassword);
		char[] adminPwd = admPwd.toCharArray();
		if (adminPwd.length != password.length) {
			throw new WrongPassword();
		}
		for (int i = 0; i < adminPwd.length; i++) {
			char c = adminPwd[i];
			if (c != password[i]) {
				throw new WrongPassword();
			}
		}
	}

	public static void startServer(String propsFileName) throws IOException {
		if (propsFileName != null) {
			JccConfig.getInstance().setPropsFileName(propsFileName);
		}

		// The logger must exist before setStructureCacheId and loadLicenses, which log through it.
		logger = Logger.getLogger(AdminImpl.class.getName());

		String serverHostname = JccConfig.getInstance().getProperty("jchem.server.host");
		if (serverHostname != null) {
			System.setProperty("java.rmi.server.hostname", serverHostname);
		}

		String serverPortStr = JccConfig.getInstance().getProperty("jchem.server.port");
		// jchem.server.port is required; if it is absent, parseInt throws NumberFormatException
		// before the try, so startServer throws it to its caller.
		int serverPort = Integer.parseInt(serverPortStr);

		try {
			// The cache id is set first and throws if missing; the registry is created and bound
			// last, so the Directory is reachable only after setup succeeds.
			setStructureCacheId();
			DirectoryImpl instance = DirectoryImpl.createInstance();
			loadLicenses();
			addShutdownHook();
			Registry registry = LocateRegistry.createRegistry(serverPort);
			registry.bind("jcc/Directory", instance);
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Listening at " + serverPort);
			}

			if (!embedded) {
				// The main thread parks here until notifyAll; it then stops work units and falls
				// through to exit with status 0.
				synchronized (appDeath) {
					appDeath.wait();
				}

				WorkUnitManager.getInstance().shutdownNow();
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Error starting node", e);
			} else {
				e.printStackTrace();
			}

			// Any startup failure exits with status 1 unless embedded, in which case startServer
			// simply returns.
			if (!embedded) {
				System.exit(1);
			}
		}

		if (!embedded) {
			System.err.println("Exiting...");
			System.exit(0);
		}
	} // public static void startServer(String propsFileName) throws IOException {

	/**
	 * The property structure.cache.id must be set.
	 * Throws exception if not.
	 */
	private static void setStructureCacheId() throws IOException {
		String structureCacheId = JccConfig.getInstance().getProperty("structure.cache.id");
		if (structureCacheId == null) {
			// The RuntimeException is caught by startServer's catch block, which ends startup.
			throw new RuntimeException("Missing parameter: structure.cache.id");
		}
		CacheRegistrationUtil.setPermanentCacheID(structureCacheId);
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Cache id set to " + structureCacheId);
		}
	}

	private static void addShutdownHook() {
		// On JVM shutdown the hook wakes the thread waiting in startServer.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if (logger.isLoggable(Level.INFO)) {
					logger.info("\nShutting down...");
				}

				synchronized (appDeath) {
					appDeath.notifyAll();
				}
			}
		});
	}

	private void shutdown() {
		System.err.println("AdminImpl: shutdown called...");
		logger.info("shutdown called");

		// Only wakes the startServer thread; that thread performs the actual shutdown steps.
		synchronized (appDeath) {
			appDeath.notifyAll();
		}
	} // private void shutdown() {

	private void reload() throws Exception {
		System.err.println("AdminImpl: reload called...");
		if (logger.isLoggable(Level.INFO)) {
			logger.info("reload called");
		}

		// Config is reloaded before the licenses so that a changed license.dir takes effect.
		JccConfig.getInstance().load();
		LogManager.getLogManager().readConfiguration();
		loadLicenses();
	}

	private void setNewPassword(String newpassword) throws IOException {
		// Stored in the form produced by StringUtil.encrypt, then store() writes the config out.
		String encryptedPwd = StringUtil.encrypt(new String(newpassword));
		JccConfig.getInstance().setProperty("admin.password", encryptedPwd);
		JccConfig.getInstance().store();
	} // private void setNewPassword(String newpassword) throws IOException {

	private static String processArgs(String[] args) throws IOException {
		String command = null;

		// Flags may appear anywhere and the last plain argument becomes the command; e.g.
		// ["--no-pwprompt","stop"] clears promptForPassword and returns "stop". "--config-file"
		// consumes the next argument.
		for (int ix = 0; ix < args.length; ix++) {
			if (args[ix].equals("--no-pwprompt")) {
				promptForPassword = false;
			} else if (args[ix].equals("--config-file")) {
				JccConfig.getInstance().setPropsFileName(args[++ix]);
			} else if (args[ix].equals("setpassword")) {
				// Prompts at once and folds the password into the command text that execute later
				// splits.
				char[] newPassword = MaskingCmdLinePasswdReader.getPassword(System.in, "New password: ");
				command = args[ix] + new String(newPassword);
			} else {
				command = args[ix];
			}
		}
		if (command == null) {
			throw new IllegalArgumentException("Missing command");
		}
		return command;
	} // private static String processArgs(String[] args) throws IOException {

	private static Admin getAdminServer(RmiServerDesc srvDesc) throws Exception {
		try {
			// A new RmiDirectory is built on every call, so no cached Directory is reused between
			// retries.
			Directory directory = (new RmiDirectory(rmiServerDesc)).locate();
			return (Admin) directory.get("AdminServer");
		} catch (Exception exception) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Error", exception);
			}
			throw new Exception("Unable to connect to JChem Server at " + srvDesc, exception);
		}
	}

	private static char[] getAdminPassword() throws IOException {
		if (promptForPassword) {
			return MaskingCmdLinePasswdReader.getPassword(System.in, "Password: ");
		}
		return null;
	}

	public static void mainNoSysExit(String[] args) {
		// Must be set before main runs so the System.exit calls there and in startServer are
		// skipped.
		embedded = true;
		main(args);
	}

	public static void main(String[] args) {
		try {
			String command = processArgs(args);

			// Logging is configured only after processArgs, so argument errors reach the catch
			// block with logger still null.
			new LoggingConfigurator();
			logger = Logger.getLogger(AdminImpl.class.getName());

			String serverHost = JccConfig.getInstance().getProperty("jchem.server.host");
			if (serverHost == null) {
				// Host defaults to localhost; the port has no default and must be configured.
				serverHost = "localhost";
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("jchem.server.host is not set -- assuming localhost");
				}
			}

			String serverPortStr = JccConfig.getInstance().getProperty("jchem.server.port");
			int serverPort = Integer.parseInt(serverPortStr);
			String connectString = serverHost + ":" + serverPort;
			rmiServerDesc = (new RmiServerDesc(connectString));

			if (command.equals("start")) {
				// "start" runs the server in this process; "thread-dump" is sent without a
				// password.
				startServer(null);
			} else if (command.equals("thread-dump")) {
				System.err.println(getAdminServer(rmiServerDesc).threadDump());
			} else {
				boolean passwdOk = false;
				// Up to three attempts, reconnecting and prompting each time; only WrongPassword
				// triggers a retry, and after three failures the process exits with status 1.
				for (int ix = 0; ix < 3; ix++) {
					if (logger.isLoggable(Level.INFO)) {
						logger.info("Connecting to " + connectString);
					}

					Admin admin = getAdminServer(rmiServerDesc);
					char[] password = getAdminPassword();
					try {
						admin.execute(password, command);
						passwdOk = true;
						break;
					} catch (WrongPassword wp) {
						System.err.println("Wrong password");
					}
				}
				if (!passwdOk) {
					System.exit(1);
				}
			}
		} catch (Throwable throwable) {
			// argument errors occur before the logger is set up
			if (logger == null) {
				logger = Logger.getLogger(AdminImpl.class.getName());
			}
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, throwable.getMessage(), throwable);
			}

			if (!embedded) {
				System.exit(1);
			}
		}
	} // main

	@Override
	public String getMyCacheId() throws RemoteException {
		try {
			// Returns null if handleError returns normally after a failure.
			return (new CacheIdManagement()).getMyCacheId();
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

	@Override
	public String[] getAllJccCacheIds(UserInfo userInfo, String jccOwner) throws RemoteException {
		try {
			ArrayList<String> cacheIds = (new CacheIdManagement()).getAllJccCacheIds(userInfo, jccOwner);

			// Copies the list into an array of exactly its size.
			String[] ret = new String[cacheIds.size()];
			cacheIds.toArray(ret);
			return ret;
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
			return null;
		}
	}

	@Override
	public void registerCacheIds(UserInfo userInfo, String jccOwner, String jchemPropertiesTableName) throws RemoteException {
		try {
			(new CacheIdManagement()).registerCacheIdsForJcb(userInfo, jccOwner, jchemPropertiesTableName);
		} catch (Throwable throwable) {
			RmiExceptionHandler.handleError(logger, throwable);
		}
	}

	@Override
	public String getProperty(String propertyName) throws RemoteException {
		String result = null;
		boolean unpublihsed = false;

		try {
			// Only these two names are published, each read as a boolean with its own default and
			// returned as "true" or "false"; any other name throws IllegalArgumentException once
			// the try block has finished.
			if (propertyName.equals("markush.screening.enabled")) {
				result = String.valueOf(JccConfig.getInstance().getBoolean("markush.screening.enabled", true));
			} else if (propertyName.equals("beldetia.jchem.cartridge.indexingIsAynch")) {
				result = String.valueOf(JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAynch", false));
			} else {
				unpublihsed = true;
			}
		} catch (IOException e) {
			// On IOException the error goes to handleError and null is returned if that call
			// returns.
			RmiExceptionHandler.handleError(logger, e);
			return result;
		}

		if (unpublihsed) {
			throw new IllegalArgumentException("Property not published: " + propertyName);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Returning " + result + " for " + propertyName);
		}

		return result;
	} // public String getProperty(String propertyName) throws RemoteException {

	@Override
	public LicenseInfo getLicenses(String product, String term) throws RemoteException {
		LicenseInfo lInfo = new LicenseInfo();
		ArrayList<License> licenses = LicenseHandler.getInstance().getLicenses(product, term);
		ArrayList<Map<String, String>> licenseMap = new ArrayList<Map<String, String>>();
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(Integer.toString(licenseMap.size()));
		}

		// Each License becomes a map from its field names to values plus a "Restrictions" entry,
		// in the order LicenseHandler returns them.
		for (License licenseRow : licenses) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest(licenseRow.toString());
			}

			Map<String, String> licenseMapRow = new HashMap<String, String>();
			for (int i = 0; i < licenseRow.getFieldCount(); i++) {
				licenseMapRow.put(licenseRow.getFieldName(i), licenseRow.getFieldValue(i));
			}

			licenseMapRow.put("Restrictions", licenseRow.getRestrictions());

			licenseMap.add(licenseMapRow);
		}
		lInfo.licenseMapList = licenseMap;
		return lInfo;
	}
}
