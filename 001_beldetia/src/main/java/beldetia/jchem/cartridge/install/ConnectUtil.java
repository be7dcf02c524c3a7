/*
 * Opens a JDBC connection to an Oracle database through the thin driver. getConnection loads the
 * driver class by name, builds the URL from host, port and instance, and hands the credentials to
 * DriverManager. An SQLException reaches the caller unchanged, while any other failure, such as a
 * missing driver class, comes back wrapped in a RuntimeException. initInstance only checks the
 * static instance field, and main calls it and then getConnection, printing a line once a
 * connection is returned.
 */
package beldetia.jchem.cartridge.install;

import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connect to an Oracle database.
 */
public class ConnectUtil {

    private static Logger logger = Logger.getLogger(ConnectUtil.class.getName());

    private static ConnectUtil instance;
    
    static URLClassLoader loader;
    
    public static Connection getConnection(String host, int port, String instance, String login, String password) throws SQLException {
        
        try {
            String classname = "oracle.jdbc.OracleDriver";
            
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Loading driver class " + classname);
            }
            
            // Loading the driver class runs its static initializer, which registers the driver
            // with DriverManager so the next getConnection call can resolve the thin URL.
            Class.forName(classname);
            
            // The instance parameter shadows the static field; for example, host "db", port 1521
            // and instance "orcl" give "jdbc:oracle:thin:@db:1521:orcl".
            String url = "jdbc:oracle:thin:@" + host + ":" + port + ":" + instance;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Connecting with url: " + url + " as " + login);
            }
            Connection conn = DriverManager.getConnection(url, login, password);
            
            return conn;
            
        } catch (SQLException sqleException) {
            // Rethrown as is, so callers can tell a database error apart from the RuntimeException
            // wrapping below.
            throw sqleException;
        } catch (Throwable throwable) {
            // Any other throwable, including a ClassNotFoundException from Class.forName, is
            // turned into an unchecked exception so the method only declares SQLException.
            throw new RuntimeException(throwable);
        }
    }

    public static void initInstance(String oracleHome) throws MalformedURLException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        // Throws IllegalStateException when instance is non-null; otherwise the method returns
        // without doing anything else.
        if (instance != null) {
            throw new IllegalStateException("Instance already initialized");
        }
    }
    
    public static void main(String[] args) {
        try {
            ConnectUtil.initInstance("/opt/oracle/product/10.2.0/db_1");
            getConnection(
                    "localhost", 1521, "mydb", 
                    "sampleuser_main", "password");
            System.err.println("got connection");
        }catch(Throwable tbl) {
            tbl.printStackTrace();
        }
    }
}
