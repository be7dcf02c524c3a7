/*
 * Adapts a connection supplied by the caller to DbSession without a statement cache. Both prepare
 * methods go straight to the connection, invalidation does nothing, and the session ids are fixed
 * values. With a null owner, DbSessionBase looks the owner schema up on first use.
 */
package beldetia.jchem.cartridge.dbsession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClientSideSession extends DbSessionBase {
	private static final Logger logger = Logger.getLogger(ClientSideSession.class.getName());
	private Connection connection;

	public ClientSideSession(Connection conn) {
		this(conn, null);
	}

	public ClientSideSession(Connection conn, String jccOwner) {
		super(jccOwner);
		connection = conn;
	}

	/**
	 * Closes the wrapped connection itself, unlike JavaStoredProcSession whose close does nothing.
	 */
	public void close() throws SQLException {
		connection.close();
	}

	public Connection getConnection() {
		return connection;
	}

	public PreparedStatement prepareStatement(String stmt) throws SQLException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Connection: " + connection + " preparing " + stmt);
		}
		return connection.prepareStatement(stmt);
	}

	public PreparedStatement prepareStatementNoCache(String stmt) throws SQLException {
		return connection.prepareStatement(stmt);
	}

	public void invalidate(String stmt) {
	}

	public String getOracleSessionId() {
		return "UNKNOWN";
	}
	
    public String getJccSessionId() {
        return null;
    }
}
