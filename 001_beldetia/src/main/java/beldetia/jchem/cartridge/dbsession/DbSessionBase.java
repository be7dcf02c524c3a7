/*
 * Supplies the shared DbSession behaviour, and subclasses must provide the connection through
 * getConnection. The real user, the Oracle session id and the cartridge owner schema are each
 * queried once and then kept in fields, with no synchronization. A thread-local holds the current
 * session, and when none is set the JavaStoredProcSession singleton is used instead.
 */
package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DbSessionBase implements DbSession {
	/**
	 * Holds the session set by setCurrent for this thread only; other threads fall back to the
	 * singleton.
	 */
	private static final ThreadLocal tl = new ThreadLocal();
	private String id;
	private String realUser;
	private String cartOwnerSchema;
	private UserInfo userInfo;
	
	protected DbSessionBase() {
	}

	/**
	 * A given owner is stored upper-cased; null defers the lookup to the first getJccOwner call.
	 */
	protected DbSessionBase(String withJccOwner) {
		if (withJccOwner == null) {
			cartOwnerSchema = null;
		} else {
			cartOwnerSchema = withJccOwner.toUpperCase();
		}
	}

	public String getRealUser() throws SQLException {
		// Only the first call queries the database; later calls return the stored name.
		if (realUser == null) {
			String sql = "select user from dual";
			ResultSet rs = null;
			Statement stmt = getConnection().createStatement();
			try {
				rs = stmt.executeQuery(sql);
				rs.next();
				realUser = rs.getString(1);
			} finally {
				if (rs != null) {
					rs.close();
				}
				stmt.close();
			}
		}
		return realUser;
	}

	public void close(ResultSet rs, PreparedStatement ps) throws SQLException {
		// A null statement is accepted so callers can close in finally even when preparing failed.
		if (ps == null) {
			return;
		}
		ps.close();
	}

	/**
	 * Returns an id string unique to the db session
	 */
	public String getOracleSessionId() throws SQLException {
		String sql;
		// Queried once per object; later calls reuse the stored id.
		if (id == null) {
			sql = "SELECT userenv('SESSIONID') FROM dual";
			PreparedStatement ps = prepareStatement(sql);
			try {
				ResultSet rs = ps.executeQuery();
				rs.next();
				id = rs.getString(1);
			} finally {
				ps.close();
			}
			ps = null;
		}
		return id;
	}

	public String getJccOwner() {
		// A failed lookup logs the current and impersonated users and the role attributes, then
		// rethrows. The outer catch wraps that SQLException, so callers receive a
		// RuntimeException.
		if (cartOwnerSchema == null) {
			String sql = "select jchem_core_pkg.get_cartowner_schema() from dual";
			try {
				PreparedStatement ps = prepareStatement(sql);
				try {
					ResultSet rs = ps.executeQuery();
					rs.next();
					cartOwnerSchema = rs.getString(1);
				} finally {
					ps.close();
				}
				ps = null;
			} catch (SQLException sqlException) {
				sqlException.printStackTrace();
				try {
					String[] identities = getUserIdentities(getConnection());
					System.err.println("[" + identities[0] + ":"
							+ identities[1] + "]: Failing sql: " + sql);
					JavaStoredProcSession
							.printRoleAttributes(getConnection());
					throw sqlException;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return cartOwnerSchema;
	}

	/**
	 * This connection provider method must be overridden in the actual
	 * implementing classes only
	 */
	public Connection getConnection() {
		// prepareStatement, getRealUser and getImpersonatedUser all call this, so a subclass that
		// does not override it makes them throw.
		throw new UnsupportedOperationException();
	}

	public PreparedStatement prepareStatement(String stmt) throws SQLException {
		return getConnection().prepareStatement(stmt);
	}

	/**
	 * Caching classes are required to override this
	 */
	public PreparedStatement prepareStatementNoCache(String stmt)
			throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Caching classes are required to override this
	 */
	public void invalidate(String stmt) {
		throw new UnsupportedOperationException();
	}

	public String getJccSessionId() throws SQLException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns impersonateduser or user
	 */
	public String getImpersonatedUser() throws SQLException {
		// Takes the user name from the connection metadata, not from a query.
		return getConnection().getMetaData().getUserName();
	}

	public static void setCurrent(DbSession dbSession) {
		tl.set(dbSession);
	}

	public static DbSession getCurrent() {
		DbSession session = (DbSession) tl.get();
		// Falls back to the JavaStoredProcSession singleton when this thread has no session set.
		if (session == null) {
			return JavaStoredProcSession.instance();
		}
		return session;
	}

	public UserInfo getUserInfo() throws SQLException {
		if (userInfo == null) {
			// Without stored info, each call builds a new UserInfo from the real user with a null
			// password and does not keep it.
			return new UserInfo(getRealUser(), null);
		}
		return userInfo;
	}

	public SessionInfo getSessionInfo() throws SQLException {
		UserInfo userInfo = getUserInfo();
		// Uses the Oracle session id; JavaStoredProcSession overrides this to use the jcc session
		// id.
		return new SessionInfo(getOracleSessionId(), userInfo.getUserName(), userInfo.getPassword());
	}
	
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Returns {queried user, metadata user name}, which getJccOwner prints when its lookup fails.
	 */
	protected static String[] getUserIdentities(Connection conn) 
										throws SQLException {
		String sql = "select user from dual";
		ResultSet rs = null;
		PreparedStatement ps = conn.prepareStatement(sql);
		String realUser = null;
		try {
			rs = ps.executeQuery();
			rs.next();
			realUser = rs.getString(1);
		} finally {
			ps.close();
		}

		String impersonatedUser = conn.getMetaData().getUserName();
		return new String[] {realUser, impersonatedUser};
	}

}
