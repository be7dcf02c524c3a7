package beldetia.jchem.cartridge.install;

import beldetia.jchem.cartridge.install.params.ConfigurationParameter;
import beldetia.jchem.cartridge.install.params.InstallParameters;
import beldetia.jchem.cartridge.install.schema.Schema;
import beldetia.jchem.cartridge.rmi.VersionMismatchException;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.rmi.client.RmiServerDesc;
import beldetia.util.RuntimeUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.ConnectIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for installing the cartridge into Oracle and probing the JChem Server it connects to.
 */
public class InstallUtil {
	
	private static final Logger logger = Logger.getLogger(InstallUtil.class.getName());
	
	/**
	 * The script runs through sqlplus as the given user; -L makes sqlplus try the logon only once
	 * instead of prompting again.
	 */
	public static void loadPlSql(
			String oracleHome, String tnsName, 
			String username, String password,
			String file)
	throws IOException, InterruptedException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Loading PL/SQL script "+file+" into "+username+"'s schema...");
		}
		String[] arguments = new String[] { 
								oracleHome+File.separator+"bin"+File.separator+"sqlplus",
								"-L", 
								username+"/"+password+"@"+tnsName, 
								"@"+file 
							};
		
		RuntimeUtils.exec(arguments, password);
	}
	
	public static void dropUser(Schema dbaSchema, Schema targetSchema) throws SQLException {
		// The target's own connection is closed first, because Oracle refuses to drop a user who
		// is still connected.
		targetSchema.disconnect();
		String sql = "drop user "+targetSchema.getUsername()+" cascade";
		dbaSchema.executeSql(sql);
	}

    /** Returned by  <code>checkJChemServer()</code> in case no service could be connected */
    public static final String RUNNING_JCSRV_NONE = null;

    /** Returned by  <code>checkJChemServer()</code> in case a JChem Server of the current version was found */
    public static final String RUNNING_JCSRV_CURRENT = "";

    /** Returned by  <code>checkJChemServer()</code> in case the service was not JChem */
    public static final String RUNNING_JCSRV_UNKNOWN_SERVICE = new String("Unknown service");

	final static String JCART_SQL_FILE_NAME = "jchem_cart.sql";
         
    /**
     * Returns RUNNING_JCSRV_NONE (null) when nothing answers, RUNNING_JCSRV_CURRENT ("") for a
     * server of the current version, RUNNING_JCSRV_UNKNOWN_SERVICE when something else is
     * listening, or otherwise the version mismatch message itself.
     */
    public static String checkJChemServer(String rmiSrvUrl)
                throws Exception {
    	String retVal = (String)null;
		try { 
			if (logger.isLoggable(Level.INFO)) {
				logger.info("Checking JChem Server at "+rmiSrvUrl+"...");
			}						
			RmiDirectory directory = new RmiDirectory(
					new RmiServerDesc(rmiSrvUrl));
			directory.locateBypassCache(); // throws VersionMismatchException
			retVal = RUNNING_JCSRV_CURRENT;
        } catch (VersionMismatchException vme ) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception while locating Directory", vme);
			}
		    retVal = vme.getMessage();

        } catch (ConnectException ce) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception while locating Directory", ce);
			}
			retVal = RUNNING_JCSRV_NONE;
		} catch (java.rmi.ConnectException ce) {
		    if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception while locating Directory", ce);
			}
		    // This value is not what gets returned; the pre-RmiRegistry probe below decides the
		    // result.
		    if (ce.getCause() instanceof ConnectException) {
		        retVal = RUNNING_JCSRV_NONE;
		    }
		    
		    // An RMI-level connect failure may mean an old Directory that is not bound in an RMI
		    // registry, so that older protocol is tried before giving up.
		    return checkPreRmiRegistryDirectory(new RmiServerDesc(rmiSrvUrl));
		  
		} catch (ConnectIOException cioe) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Exception while locating Directory", cioe);
            }
            return checkPreRmiRegistryDirectory(new RmiServerDesc(rmiSrvUrl));
		
		} catch (EOFException eofe) {
	        	if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "Exception while locating Directory", eofe);
			}
			retVal = RUNNING_JCSRV_UNKNOWN_SERVICE;
			
		} catch (Exception exception) {   
			// Any other exception is rethrown unless its reworded message carries the version
			// mismatch text.
			String emsg = exception.getMessage();
			emsg = hackVersionMismatchMessage(emsg);
			// it is possible that we receive version mismatch exception as a string -> hack it again
			if (emsg.indexOf("JChem version mismatch")==-1) { 
				throw exception; // not expected exception
			}
			retVal = emsg; 		// it is version mismatch as a msg

        }

		if (logger.isLoggable(Level.FINER)) {
			logger.finer("returning: "+retVal);
		}
		return retVal;
    }
    /**
     * Checks for an old (pre-RmiRegistry) Directory service. If such a Directory
     * of the same version is found, an exception is thrown.
     * 
     * @param rmiServerDesc
     * @return if there is an version mismatch, then it returns the version string, 
     *         if there is no directory service, then it returns <code>InstallUtil.RUNNING_JCSRV_NONE</code>
     */
    private static String checkPreRmiRegistryDirectory(RmiServerDesc rmiServerDesc) throws Exception {
        String retVal = (String)null;
        
        // A successful locate means a same-version old Directory is running. The RuntimeException
        // below reaches the generic catch, and because its message lacks the mismatch text it is
        // rethrown to the caller.
        try {
            RmiDirectory.locateViaSocket(rmiServerDesc, 10000);
            throw new RuntimeException("Pre-RmiRegistry Directory found with same version!");

        } catch ( VersionMismatchException vme ) {
            // Normal operation.
            retVal = vme.getMessage();
            
        } catch( ConnectException ce ) {
            // Normal operation
            retVal = InstallUtil.RUNNING_JCSRV_NONE;
            
        } catch( SocketTimeoutException ste ) {
            // Something answered but did not speak the Directory protocol.
            retVal = InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE;
            
        } catch( StreamCorruptedException sce ) {
            retVal = InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE;
            
        } catch ( EOFException eofe ) {
            retVal = InstallUtil.RUNNING_JCSRV_UNKNOWN_SERVICE;
            
        } catch ( Exception exception ) {   
        	String emsg = exception.getMessage();
        	emsg = hackVersionMismatchMessage(emsg);
        	// it is possible that we receive version mismatch exception as a string -> hack it again
        	if (emsg.indexOf("JChem version mismatch")==-1) { 
        		throw exception; // not expected exception
        	}
        	retVal = emsg; 		// it is version mismatch as a msg

        }
        
        return retVal;        
    }
    
    private static String hackVersionMismatchMessage(String emsg) {
        // Case-sensitive rewording so that both message styles match the "JChem version mismatch"
        // test, e.g. "RMI version mismatch" becomes "JChem version mismatch".
        if (emsg == null) {
            return "";
        }
        return emsg.replaceFirst("in Oracle", "required").replace("RMI", "JChem");
    }

	static void loadJarFileIntoOracle(
			String oracleHome, 
	        String jarfile, 
	        Schema schema, 
	        boolean useLoadjava)
	throws IOException, InterruptedException, SQLException {
		if (logger.isLoggable(Level.INFO)) {
			logger.info("Loading jar file "+jarfile+" into "+schema.getUsername()+"'s schema...");
		}
		if (useLoadjava) {
			// loadjava connects through the thin driver with a user/password@host:port:instance
			// string.
			String[] arguments = new String[] { 
									oracleHome+File.separator+"bin"+File.separator+"loadjava", 
									"-thin", 
		     						"-user", 
									schema.getUsername()+"/"+schema.getPassword()+
										"@"+
											schema.getHostname()+":"+schema.getPort()+":"+schema.getDbinstance(), 
									jarfile 
			           			};
			RuntimeUtils.exec(arguments);
		} else {
			schema.loadJar(jarfile);
		}
	}
    
	/**
	 * databaseVersion holds major and minor at index 0 and 1, so a non-null array needs at least
	 * two elements. Null or any version other than 10.1 gives only the socket grant, e.g. {10,2}
	 * gives 1 statement and {10,1} gives 3.
	 */
	public static List<String> getJavaPermGrantStmts(
			String targetUser, 
			String jchemServerHost,
			String jchemServerPort, 
			int[] databaseVersion) {
		boolean oraver_10gR1 = false;
		if (databaseVersion != null) {
			oraver_10gR1 = databaseVersion[0] == 10 && databaseVersion[1] == 1;
		}
		
		List<String> l = new ArrayList<String>();
		
		// Grants are keyed by the upper-case user name, and "SYS AS SYSDBA" has to become plain
		// SYS.
		targetUser = trimSYSLogin(targetUser).toUpperCase();
		String socketPerm = 
			"call dbms_java.grant_permission('"+targetUser+"', "+ 
				"'SYS:java.net.SocketPermission', "+
				"'"+jchemServerHost+":"+jchemServerPort+"', "+
				"'resolve,connect')";
		
		l.add(socketPerm);
		
		if (oraver_10gR1) {
			String p1 = "call dbms_java.grant_permission('"+targetUser+"', "+
							"'SYS:java.lang.RuntimePermission', "+
							"'shutdownHooks', "+
							"'')";

			String p2 = "call dbms_java.grant_permission('"+targetUser+"', "+
							"'SYS:java.util.logging.LoggingPermission', "+
							"'control', "+
							"'')";
			
			l.add(p1);
			l.add(p2);
		}
		
		return l;
	}
    
    /**
     * Checks whether <code>address</code> belongs to local network device (interface), or not.<br>
     * Executing of the method lasts up to 5 seconds, as it waits 5 seconds and then closes
     * its listing socket. 
     * 
     * @param address
     * @return <code>true</code> if the host is local, otherwise <code>false</code>
     * @throws IOException
     */
    public static boolean isLocalAddress(String address) throws IOException {
    	// A one-element array lets the accept thread report back, and t.join() below makes its
    	// write visible to this thread.
    	final boolean[] barr = new boolean[]{false};
    	
        // Port 0 binds a free ephemeral port on all local interfaces, so a connect to that port
        // through address only reaches this socket when address is local.
        final ServerSocket ss = new ServerSocket(0);
                
        // The timer caps the probe at 5 seconds. Closing the server socket makes a pending accept
        // throw, so the accept thread always ends and its join cannot hang.
        Thread timer = new Thread() {
        	public void run() {
        		// sleep
        		try {
        			Thread.sleep(5000); // 5 sec
        		} catch (InterruptedException e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "-", e);
					}
				} finally {
					// closing the server socket stops the pending accept
					try {ss.close();} catch (IOException e) {
						if (logger.isLoggable(Level.FINE)) {
							logger.log(Level.FINE, "-", e);
						}
					}
				}
        	}
        };
                
        // The latch is released just before accept, so the connect waits until the accept thread
        // is running.
        final CountDownLatch startSignal = new CountDownLatch(1);
        
        final int port = ss.getLocalPort();
        
        // accept one Socket
        Thread t = new Thread() { 
			public void run() {
				try {
					startSignal.countDown();
					Socket s = ss.accept();
					barr[0] = true;
					s.close();
				} catch (UnknownHostException e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "-", e);
					}
				} catch (IOException e) {
					if (logger.isLoggable(Level.FINE)) {
						logger.log(Level.FINE, "-", e);
					}
				} catch (Throwable throwable) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.log(Level.SEVERE, "Error while probing JChem Server host", throwable);
					}
				}
			}
		}; 
		
		t.start();
		timer.start();
		
		// connect
		try {
			startSignal.await();			
			// A refused connection here usually means address belongs to another host, and barr[0]
			// stays false.
			Socket s = new Socket(address, port);
			try {
				InputStream is = s.getInputStream();
				// The accept side closes its socket right away, so end of stream (-1) is expected.
				int count = is.read();
				if (count != -1 && logger.isLoggable(Level.WARNING)) {
					logger.warning("Reading from test socket returned "+count+", whereas -1 was expected.");
				}
			} finally {
				s.close();
			}
		} catch (NoRouteToHostException nrthe) { // This is typical for firewalls
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "exception", nrthe);
			}
			System.err.println("NoRouteToHostException while probing JChem Server host. Assuming firewall.");
		} catch (ConnectException ce) { // This is typical when not running!
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "exception", ce);
			}
			// nothing to do
		} catch (Throwable throwable) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.log(Level.SEVERE, "error", throwable);
			}
			System.err.println(throwable);
		}
		
		// Wakes the timer early, and its finally block then closes the server socket.
		timer.interrupt();
		
		// join
		try {
			t.join();
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "-", e);
			}
		}
		try {
			timer.join();
		} catch (InterruptedException e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "-", e);
			}
		}
		
		return barr[0];
    }
        
    public static Schema createSchema(InstallParameters ip, ConfigurationParameter login,
    		ConfigurationParameter password, boolean isDBA) {
   		// Integer.parseInt throws NumberFormatException when the listener port input is not
   		// numeric.
   		return new Schema(ip.oracleHost.getUserInput(), Integer.parseInt(ip.oracleListenerPort.getUserInput()),
			ip.oracleInstanceName.getUserInput(), login.getUserInput(), 
			password.getUserInput(), ip.jccOwnerLogin.getUserInput(), isDBA);
    }
    
    /**
     * Check specified privileges for a user
     * @param s connection to user's schema
     * @param privileges privileges
     * @throws SQLException 
     */
    public static void checkPrivileges(Schema s, String[] privileges) throws SQLException {
    	Set<String> notFound = new HashSet<String>();
		// System privileges count whether granted directly or through a role. Names are compared
		// in upper case, and an empty privileges array always passes.
		Set<String> userPrivileges = InstallUtil.getPrivilegesByView(s, "user_sys_privs");
		userPrivileges.addAll(InstallUtil.getPrivilegesByView(s, "role_sys_privs"));
		for (int i=0; i<privileges.length; i++) {
			String priv = privileges[i].toUpperCase();
    		if (!userPrivileges.contains(priv)) {
    			notFound.add(priv);
    		}
    	}
    	if (notFound.size() > 0) {
                throw new IllegalArgumentException(s.getUsername().toUpperCase() + " doesn't have the following required privilege(s): " + notFound);
    	}
    }
    
    /**
     * Get privileges from an Oracle view listing user or role privileges
     * @param s connection to user's schema
     * @param privilegView privilege view name 
     * @return set of privileges
     * @throws SQLException
     */
    private static Set<String> getPrivilegesByView(Schema s, String privilegView) throws SQLException {
		Set<String> privset = new HashSet<String>();
    	// The view name is concatenated into the SQL, not bound, so it must be a fixed view name.
    	String sql = "select privilege from " + privilegView;
    	Connection conn = s.getConnection();
		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				privset.add(rs.getString(1));
			}
		} finally {
			// Closing the statement also closes its ResultSet.
			pstmt.close();
		}
		return privset;
	}

    /**
     * Check whether target user has permission with parameters specified
     * @param s DB user to check
     * @param typeName type of permission
     * @param name name of permission 
     * @param action action of permission for the specified target name
     * @throws SQLException
     */
    public static void checkJavaPrivilege(Schema s, String typeName, String name, String action) throws SQLException {
    	String sql =  "select count(*) from user_java_policy" +
    	" where kind = 'GRANT' and type_name = ?" +
    	" and name like ?" +
    	" and action = ?" +
    	" and enabled = 'ENABLED'";
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("sql=" + sql);
    	}
		PreparedStatement stmt = s.getConnection().prepareStatement(sql);
		try {
			stmt.setString(1, typeName);
			// The name is matched as a prefix, so "host" also matches "host:1234", and any % or _
			// in name act as wildcards.
			stmt.setString(2, name + "%");
			stmt.setString(3, action);
	    	ResultSet rs = stmt.executeQuery();
	    	// count(*) always returns exactly one row, so next() needs no check.
	    	rs.next();
	    	if (rs.getInt(1) < 1) {
                throw new IllegalArgumentException(s.getUsername() + " doesn't have " + typeName + " for " + name + " to " + action);
	    	}
		} finally {
			stmt.close();
		}
    }

    /**
     * @param ip installation parameters
     * @param login user id 
     * @return returns true if the specified user id already exists
     * @throws SQLException
     */
    public static boolean userExists(InstallParameters ip, ConfigurationParameter login) throws SQLException {
    	boolean userExists = false;
    	// The lookup runs as the DBA login, because the check reads dba_users.
    	Schema dbaSchema = createSchema(ip, ip.dbaLogin, ip.dbaPassword, true);
    	dbaSchema.connect();
    	try {
			String sql =  "select count(*) from dba_users where username = ?";
	    	PreparedStatement stmt = dbaSchema.getConnection().prepareStatement(sql);
	    	// Upper-cased to match how Oracle stores unquoted user names.
	    	stmt.setString(1, login.getUserInput().toUpperCase());
	    	ResultSet rs = stmt.executeQuery();
	    	rs.next();
	    	userExists = rs.getInt(1) > 0;
    	} finally {
    		dbaSchema.disconnect();
    	}
    	return userExists;
    }

    /**
     * Replace "SYS AS SYSDBA" string by "SYS"
     * (to be compatible with the SQL statement sent by JDBC driver)
     */
    public static String trimSYSLogin(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username must not be null");
        }
        // The match ignores case and surrounding spaces; every other name is returned unchanged
        // and untrimmed.
        if (username.toUpperCase().trim().equals("SYS AS SYSDBA")) {
            return "SYS";
        }
        return username;
    }
    
	public static void main(String[] args) {
		try {

			String string = InstallUtil.checkJChemServer("localhost:25");
			System.out.println("'"+string+"'");
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}
	
}
