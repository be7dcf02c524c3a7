/*
 * Stand-in for the SQLJ runtime of the database's own JVM (the host that runs Java stored
 * procedures), which no served package provides. Not that host: getDefaultConnection() opens and
 * keeps the JDBC connection named by the system properties sqlj.runtime.url, sqlj.runtime.user
 * and sqlj.runtime.password, and answers null when no URL is set, as outside the database.
 */
package sqlj.runtime;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RuntimeContext {

    private static final RuntimeContext RUNTIME = new RuntimeContext();

    private Connection defaultConnection;

    /** The runtime of the current JVM. */
    public static RuntimeContext getRuntime() {
        return RUNTIME;
    }

    /**
     * The connection of the current session: opened on first use from the settings and handed
     * out again while it stays open.
     */
    public synchronized Connection getDefaultConnection() {
        String url = System.getProperty("sqlj.runtime.url");
        if (url == null) {
            return null;
        }
        try {
            if (defaultConnection == null || defaultConnection.isClosed()) {
                defaultConnection = DriverManager.getConnection(url,
                        System.getProperty("sqlj.runtime.user"), System.getProperty("sqlj.runtime.password"));
            }
            return defaultConnection;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
