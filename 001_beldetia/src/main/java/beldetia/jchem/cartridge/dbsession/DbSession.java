package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Database access for the cartridge code. Implementations differ in whether prepared statements
 * are cached and kept open.
 */
public interface DbSession extends Debug {

	Connection getConnection();

	void close() throws SQLException;

	String getOracleSessionId() throws SQLException;

	// jcc session id
	String getJccSessionId() throws SQLException;

	/**
	 * Returns the base database user
	 */
	String getRealUser() throws SQLException;

	/**
	 * Returns the schema being used for queries
	 */
	String getImpersonatedUser() throws SQLException;

	/**
	 * Schema that owns the cartridge packages.
	 */
	String getJccOwner() throws SQLException;

	UserInfo getUserInfo() throws SQLException;
	SessionInfo getSessionInfo() throws SQLException;
	void setUserInfo(UserInfo userInfo);

	/**
	 * May return a cached statement. Release it with close(rs, ps), not ps.close(), so the cache
	 * stays usable.
	 */
	PreparedStatement prepareStatement(String sql) throws SQLException;

	/**
	 * Prepares a statement without using cache. The prepared statement needs to
	 * be closed after usage.
	 */
	PreparedStatement prepareStatementNoCache(String sql) throws SQLException;

	/**
	 * May leave ps open when it is cached. Neither DbSessionBase nor JavaStoredProcSession closes
	 * rs here.
	 */
	void close(ResultSet rs, PreparedStatement ps) throws SQLException;

	/**
	 * Invalidates a statement, that is taken of the statement cache (when using
	 * JavaStoredProcSession).
	 */
	void invalidate(String stmt);

}
