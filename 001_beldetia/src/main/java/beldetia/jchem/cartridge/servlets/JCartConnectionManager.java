package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.rmi.JccSecurityException;
import beldetia.jchem.cartridge.tunnel.ExUserInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Opens the JDBC connections of the JChem Server back to the database, on
 * behalf of the database users whose passwords the database side has pushed
 * (use_password, see RmiTunnelImpl).
 * <p>
 * The URL comes from the settings (jcart.properties): {@value #JDBC_URL} when
 * set, otherwise <code>jdbc:oracle:thin:@host:port:sid</code> from
 * {@value #ORACLE_HOST}, {@value #ORACLE_PORT} and {@value #ORACLE_SID}, where
 * the host and the sid default to those sent by the database with the user's
 * password. The driver class is {@value #JDBC_DRIVER}, by default the Oracle driver.
 */
public class JCartConnectionManager {

    private static final Logger logger = Logger.getLogger(JCartConnectionManager.class.getName());

    public static final String JDBC_URL = "jdbc.url";
    public static final String JDBC_DRIVER = "jdbc.driver";
    public static final String ORACLE_HOST = "oracle.server.host";
    public static final String ORACLE_PORT = "oracle.server.port";
    public static final String ORACLE_SID = "oracle.server.sid";
    /** When true, SQL tracing is switched on for the indexing sessions. */
    public static final String SQL_TRACE = "sql.trace";

    public static final String DEFAULT_DRIVER = "oracle.jdbc.OracleDriver";
    public static final String DEFAULT_PORT = "1521";

    private static JCartConnectionManager instance;

    /** the credentials pushed from the database, keyed by upper-case user name */
    private final Map<String, UserInfo> userInfos = new HashMap<String, UserInfo>();

    private String dbHostName;
    private String dbInstanceName;

    private JCartConnectionManager() {
    }

    public static synchronized JCartConnectionManager getInstance() {
        if (instance == null) {
            instance = new JCartConnectionManager();
        }
        return instance;
    }

    private static String key(String userName) {
        return userName == null ? null : userName.toUpperCase();
    }

    /**
     * Records the credentials of a user; database host and instance names
     * sent with them are kept for building the URL.
     */
    public synchronized void changeUserInfo(UserInfo userInfo) {
        if (userInfo.getUserName() == null) {
            throw new IllegalArgumentException("No user name given");
        }
        userInfos.put(key(userInfo.getUserName()), userInfo);
        if (userInfo instanceof ExUserInfo) {
            ExUserInfo exUserInfo = (ExUserInfo) userInfo;
            if (exUserInfo.getDbHostName() != null) {
                dbHostName = exUserInfo.getDbHostName();
            }
            if (exUserInfo.getDbInstanceName() != null) {
                dbInstanceName = exUserInfo.getDbInstanceName();
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Credentials recorded for " + userInfo.getUserName());
        }
    }

    /**
     * The JDBC URL built from the settings.
     */
    public synchronized String getUrl() throws IOException {
        JccConfig config = JccConfig.getInstance();
        String url = config.getProperty(JDBC_URL);
        if (url != null) {
            return url;
        }
        String host = config.getProperty(ORACLE_HOST);
        if (host == null) {
            host = dbHostName;
        }
        String sid = config.getProperty(ORACLE_SID);
        if (sid == null) {
            sid = dbInstanceName;
        }
        String port = config.getProperty(ORACLE_PORT);
        if (port == null) {
            port = DEFAULT_PORT;
        }
        if (host == null || sid == null) {
            throw new IllegalStateException("The database is not known: set " + JDBC_URL + " or "
                    + ORACLE_HOST + " and " + ORACLE_SID + " in " + config.getPropsFileName());
        }
        return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
    }

    public String getDriver() throws IOException {
        String driver = JccConfig.getInstance().getProperty(JDBC_DRIVER);
        return driver == null ? DEFAULT_DRIVER : driver;
    }

    /**
     * Creates a connection handler for the user with the given property table.
     * A password in userInfo is used, otherwise the one recorded for the user.
     *
     * @param connect whether to open the connection at once
     */
    public ConnectionHandler createConnectionHandler(UserInfo userInfo, String jcptName, boolean connect)
            throws Exception {
        String password = userInfo.getPassword();
        if (password == null) {
            UserInfo recorded;
            synchronized (this) {
                recorded = userInfos.get(key(userInfo.getUserName()));
            }
            if (recorded == null || recorded.getPassword() == null) {
                throw new JccSecurityException("No password known for user " + userInfo.getUserName()
                        + ". Call jchem_core_pkg.use_password first.");
            }
            password = recorded.getPassword();
        }
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(getDriver());
        ch.setUrl(getUrl());
        ch.setLoginName(userInfo.getUserName());
        ch.setPassword(password);
        if (jcptName != null) {
            ch.setPropertyTable(jcptName);
        }
        if (connect) {
            ch.connectToDatabase();
        }
        return ch;
    }

    /**
     * Opens a connection for the user; the caller closes it.
     */
    public Connection getConnection(UserInfo userInfo) throws Exception {
        return createConnectionHandler(userInfo, null, true).getConnection();
    }

    /**
     * Makes sure the handler holds an open connection: a closed one is
     * reopened with the handler's own settings.
     */
    public void setConnection(ConnectionHandler ch) throws SQLException {
        if (ch.isConnected()) {
            return;
        }
        try {
            ch.connectToDatabase();
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + ch.getDriver(), e);
        }
    }

    /**
     * Forgets the credentials recorded for a user.
     */
    public synchronized void purgeCache(String userName) {
        userInfos.remove(key(userName));
    }

    /**
     * Forgets the credentials of every user.
     */
    public synchronized void purgeCaches() {
        userInfos.clear();
    }

    /**
     * Forgets every credential and the database names sent by the database, so
     * that the next connections are built from the (reloaded) settings alone.
     */
    public synchronized void reinitializeAll() {
        userInfos.clear();
        dbHostName = null;
        dbInstanceName = null;
    }

    /**
     * Switches SQL tracing of the connection's session on or off, when the
     * {@value #SQL_TRACE} setting is true.
     */
    public static void setSqlTrace(Connection conn, boolean on) throws SQLException {
        try {
            if (!JccConfig.getInstance().getBoolean(SQL_TRACE, false)) {
                return;
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read the settings: " + e.getMessage(), e);
        }
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("ALTER SESSION SET SQL_TRACE = " + (on ? "TRUE" : "FALSE"));
        } finally {
            stmt.close();
        }
    }
}
