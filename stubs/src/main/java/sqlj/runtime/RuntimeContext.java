/*
 * Stand-in for the SQLJ runtime of the database's own JVM (the host that runs Java stored
 * procedures), which no served package provides. Not that host: getDefaultConnection() opens and
 * keeps the JDBC connection named by the system properties sqlj.runtime.url, sqlj.runtime.user
 * and sqlj.runtime.password, and answers null when no URL is set, as outside the database. As in
 * that host, the connection is an oracle.jdbc.OracleConnection: the JDBC calls go to the named
 * connection, the driver's statement caching and ref cursor switches do nothing (a result set is
 * handed back as it is), and its other calls are not supported.
 */
package sqlj.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.jdbc.OracleConnection;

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
                defaultConnection = asOracleConnection(DriverManager.getConnection(url,
                        System.getProperty("sqlj.runtime.user"), System.getProperty("sqlj.runtime.password")));
            }
            return defaultConnection;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Connection asOracleConnection(final Connection conn) {
        return (Connection) Proxy.newProxyInstance(RuntimeContext.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
                    if (method.getName().matches("set(Implicit|Explicit)CachingEnabled|setCreateStatementAsRefCursor")) {
                        return null;
                    }
                    try {
                        return (method.getDeclaringClass() == Object.class ? method
                                : Connection.class.getMethod(method.getName(), method.getParameterTypes())).invoke(conn, args);
                    } catch (NoSuchMethodException oracleOnly) {
                        throw new SQLFeatureNotSupportedException(method.getName());
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
