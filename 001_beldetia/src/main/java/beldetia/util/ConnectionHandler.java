package beldetia.util;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/*
 * A general class for creating and handling a connection
 * to or disconnection from a database.
 * If the connection is closed, a new connection can be 
 * established by presetting the properties of this class
 * (driver,url,...) or by taking settings
 * from a property table.
 *
 * Attributes:
 * driver, url, loginName, password :
 *      set the parameters of connection to the database
 *      (String)
 * connection:
 *      set or get the connection to the database
 *      (java.sql.Connection, boolean) other classes can
 *      handle the connection themselves
 * 
 * constructors:
 *   make instances of ConnectionHandler, 
 *   the specific parameters (driver,url,...) are 
 *   optional
 * 
 * connect     method: to connect this.connection to the database
 * connect_NE  method: nonexception
 * disconnect  method: to disconnect connection from the database
 * close_NE    method: nonexception
 */
public class ConnectionHandler extends ErrorHandler implements Serializable {
    
    /**
     * Fires events only for rememberPassword.
     */
    private PropertyChangeSupport propertySupport;
    
    /**
    * Database connection.
    */
    private Connection con = null;

    private String url;
    private String driverName;
    private String driver;
    private String loginName;
    private String password;
    /**
     * Fixed at construction; the copy constructor may choose a different setting.
     */
    private final boolean commitable;
    
    /**
     * Used when the properties name no table; constructors given a null name keep null instead.
     */
    public static final String DEFAULT_PROPERTY_TABLE = "JChemProperties";
    
    private String propertyTableName = DEFAULT_PROPERTY_TABLE;
    private boolean rememberPassword = false;
    
    public ConnectionHandler() {
        this(false);
    }

    public ConnectionHandler(boolean isConnectionCommitable) {
        commitable = isConnectionCommitable;
        propertySupport = new PropertyChangeSupport(this);
    }
    
    @Deprecated
    public ConnectionHandler(Connection con) {
        // Passes a null property table name, so getPropertyTable() returns null rather than the
        // default.
        this(con, null, false);
    }
    
    public ConnectionHandler(Connection con, String propertyTableName) {
        this(con, propertyTableName, false);
    }
    
    public ConnectionHandler(Connection con, String propertyTableName, boolean isConnectionCommitable) {
        // setConnection is final because it runs from this constructor. It clears url, driver and
        // login, so this handler cannot reconnect on its own.
        setConnection(con);
        this.commitable = isConnectionCommitable;
        this.propertyTableName = propertyTableName;
        propertySupport = new PropertyChangeSupport(this);
    }
    
    public ConnectionHandler(ConnectionHandler ch) {
        this(ch, ch.isCommitable());
    }
    
    /**
     * Copies settings only; the new handler has no open connection and no driverName.
     */
    public ConnectionHandler(ConnectionHandler ch, boolean isConnectionCommitable) {
        this.url            = ch.url;
        this.driver         = ch.driver;
        this.loginName      = ch.loginName;
        this.password       = ch.password;
        this.propertyTableName = ch.propertyTableName;
        this.rememberPassword = ch.rememberPassword;
        this.commitable = isConnectionCommitable;
        propertySupport = new PropertyChangeSupport(this);
    }
    

    /**
     * Creates a connection handler with the specified parameters.
     * @param dbType the type of the database
     * @param host the host of the database
     * @param port the port of the database
     * @param database the server instance name
     * @param username the user name
     * @param password the password
     * @return a connection handler with the specified parameters
     */
    public static ConnectionHandler getInstance(int dbType, String host, int port, String database, String username, String password) {
        // dbType selects a driver class and URL form; an unlisted type returns null. A negative
        // port gets a default only in cases 0, 1 and 6. Cases 2, 4 and 5 leave the port out of the
        // URL, and cases 3 and 8 use only the database name.
        String cDriver = "";
        String cUrl = "";
        switch (dbType) {
            case 0:
                if (port<0) 
                    port = 1521;
                cDriver = "oracle.jdbc.OracleDriver";
                cUrl = "jdbc:oracle:thin:@"+host+":"+port+":"+database;
                break;
            case 1:
                if (port<0) 
                    port = 1433;
                cDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                cUrl = "jdbc:sqlserver://"+host+":"+port+";databaseName="+database+";SelectMethod=cursor";
                break;
            case 2:
                cDriver = "com.mysql.jdbc.Driver";
                cUrl = "jdbc:mysql://"+host+"/"+database;
                break;
            case 3:
                cDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
                cUrl = "jdbc:odbc:"+database;
                break;
            case 4:
                cDriver = "interbase.interclient.Driver";
                cUrl = "jdbc:interbase://"+host+"/"+database;
                break;
            case 5:
                cDriver = "COM.ibm.db2.jdbc.net.DB2Driver";
                cUrl = "jdbc:db2://"+host+"/"+database;
                break;
            case 6:
                if (port<0) 
                    port = 5432;
                cDriver = "org.postgresql.Driver";
                cUrl = "jdbc:postgresql://"+host+":"+port+"/"+database;
                break;
            case 8:
                cDriver = "org.apache.derby.jdbc.EmbeddedDriver";
                // create=true asks for the database to be created if it does not exist.
                cUrl = "jdbc:derby:"+database+";create=true";
                break;
            default:
                return null;
        }
        // A fresh handler, not commitable, using the default property table.
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(cDriver);
        ch.setUrl(cUrl);
        ch.setLoginName(username);
        ch.setPassword(password);
        return ch;
    }


    /**
     * gets the JDBC driver name of the database server
     * @return the JDBC driver name of the database server
     */
    public String getDriverName() {
        return this.driverName;        
    }


    /**
     * sets the JDBC driver name of the database server
     * @param driverName JDBC driver name of the database server
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }


    /**
     * gets the full JDBC driver name
     * @return the full JDBC driver name
     */
    public String getDriver() {
        return this.driver;
    }


    /**
     * sets the full JDBC driver name
     * @param driver the full JDBC driver name
     */
    public void setDriver(String driver) {
        this.driver = driver;
    }


    /**
     * gets the JDBC url of the database
     * @return the JDBC url of the database
     */
    public String getUrl() {
        return this.url;
    }


    /**
     * sets the JDBC url of the database
     * @param url the JDBC url of the database
     */
    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * gets the login name of the user who connects to the database
     * @return the login name
     */
    public String getLoginName() {
        return this.loginName;
    }


    /**
     * sets the login name of the user who connects to the database
     * @param loginName
     */
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }


    /**
     * gets the password of the user who connects to the database 
     * @return the password
     */
    public String getPassword() {
        return this.password;
    }

    
    /**
     * sets the password of the user who connects to the database 
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPropertyTable() {
        return propertyTableName;
    }

    public void setPropertyTable(String propertyTableName) {
        this.propertyTableName = propertyTableName;
    }

    public boolean getRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        boolean oldRememberPassword = this.rememberPassword;
        this.rememberPassword = rememberPassword;
        // PropertyChangeSupport fires nothing when the old and new values are equal.
        propertySupport.firePropertyChange("rememberPassword", oldRememberPassword, rememberPassword);
    }

    /**
     * boolean isConnected()
     *  get true if the connection to data base exists
     *  and is open, otherwise false
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            if ( (con != null) && (!con.isClosed()) ) {
                connected = true;
            }
            return connected;
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            // An SQLException from isClosed() is printed and rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Set connected state
     * @param connected if true then connect, else disconnect
     */
    public void setConnected(boolean connected)
        throws java.sql.SQLException, java.lang.ClassNotFoundException,
               java.lang.InstantiationException, java.lang.IllegalAccessException {
        // Clears any error recorded by the _NE methods before trying again.
        this.exception = null;
        if (connected) {
            connectToDatabase();
        } else {
            disconnect();
        }
    }
    
    
    /**
     * gets the connection to data base if that is exists
     * @return the connection to data base if that is exists
     */
    public Connection getConnection() {
        return con;
    }


    public final void setConnection(Connection con) {
        // A connection supplied from outside has no known settings. The old ones are dropped
        // rather than left describing another database.
        url = driverName = driver = this.loginName = this.password = null;
        this.con = con;
    }


    public boolean isCommitable(){
        return commitable;
    }

    /**
     * connect the connection to the database
     * with the set attributes
     * (if this already exists then a new connecton will 
     *  be generated  !!!)
     */
    public void connect() throws java.sql.SQLException, java.lang.ClassNotFoundException,
    java.lang.InstantiationException, java.lang.IllegalAccessException {
        connectToDatabase();
    }

    public void connectToDatabase()
    throws java.sql.SQLException, java.lang.ClassNotFoundException {
        // Loading the class lets the driver register itself with DriverManager; a null driver
        // fails here.
        Class.forName(driver);
        con = DriverManager.getConnection(url, loginName, password);
    }
    
    
    /**
     * disconnects the connection from the database
     */
    public void disconnect() throws java.sql.SQLException {
        close();
    }

    public void connect_NE() {
        try {
            connect();
        } catch (Throwable e) {
            // Any Throwable, Errors included, is kept in the exception field instead of thrown,
            // and con is left null.
            exception = e;
            con = null;
        }
    }
    
    public void close() throws java.sql.SQLException {
        if (con != null) {
            con.close();
            // Nulled after closing so isConnected() and repeated close() calls see no connection.
            con = null;
        }
    }

    public void close_NE() {
        try {
            close();
        } catch (Throwable e) {
            exception = e;
            // On failure con is dropped anyway, so the handler counts as disconnected.
            con = null;
        }
    }
    
    /**
     * Set the attributes by a property table, whose
     * key and value are String object.
     * 
     * @return true: connection to the database is possible
     *         with the given attributes else false.
     */
    public boolean loadValuesFromProperties(Properties settings) {
        driverName = settings.getProperty("connection.jdbcDriverName");
        driver = settings.getProperty("connection.jdbcDriver");
        url = settings.getProperty("connection.jdbcUrl");
        loginName = settings.getProperty("connection.login");
        password = settings.getProperty("connection.password");
        propertyTableName = settings.getProperty("connection.propertyTable");
        
        // A missing property falls back to the default table.
        if (propertyTableName == null) {
            propertyTableName = DEFAULT_PROPERTY_TABLE;
        }

        // A loaded password is marked to be remembered, so storing writes it back.
        rememberPassword = (password != null);

        // Only driver and url are required; login and password may be absent.
        if ((driver == null) || (url == null)) 
            return false;
        return true;
    }
    
    public void storeValuesToProperties(Properties settings) {
        // Properties rejects null values, so a field that is not set removes its key instead.
        putOrRemove(settings, "connection.jdbcDriverName", driverName);
        putOrRemove(settings, "connection.jdbcDriver", driver);
        putOrRemove(settings, "connection.jdbcUrl", url);
        putOrRemove(settings, "connection.login", loginName);
        putOrRemove(settings, "connection.propertyTable", propertyTableName);
        if (rememberPassword) {
            putOrRemove(settings, "connection.password", password);
        } else {
            // Otherwise a password from an earlier save is removed from the settings.
            settings.remove("connection.password");
        }
    }
    
    private static void putOrRemove(Properties settings, String key, String value) {
        if (value != null) {
            settings.put(key, value);
        } else {
            settings.remove(key);
        }
    }
    
    public String toString() {
        // The password is never included.
        return "jdbc driver:" + driver +
               "\n jdbc url: " + url +
               "\nlogin: " + loginName + 
               "\n password: * undisclosed ever *" +
               "\nproperty table name: " + propertyTableName + 
               "\n connection is commitable: " + this.isCommitable();
    }
}
