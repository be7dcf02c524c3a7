package beldetia.jchem.cartridge.dbsession;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.OracleConnection;

import sqlj.runtime.RuntimeContext;

/**
 * Servicing db operations in a jchem core session. This is a singleton for
 * the default connection of the database runtime.
 * 
 */
public class JavaStoredProcSession extends DbSessionBase {
	/**
	 * Initial map capacity. Eviction in cacheStatement starts at this value minus 100.
	 */
	public static final int DEFAULT_STMT_CACHE_SIZE = 200;
	public static final boolean debug = false;
	/** for role troubleshooting */
	public static final boolean debugRoles = false;
	public static final int debugLevel = 1;
	private static final JCartLogger logger = JCartLogger.getLogger(JavaStoredProcSession.class);

	private static JavaStoredProcSession instance;

	private String jccSessionId; // jcc session id
	private Map stmtMap; // statement cache: <String(sql), PreparedStatement>
							// pairs
	private Map timeStampMap; // access times: <String(sql),
								// Long(accessTimeInMillisecs)> pairs
	private Connection conn;
	private boolean caching = false;
	private String password;

	/**
	 * @param cacheSize
	 *            the initial capacity of the statement cache maps
	 * @param jccOwner
	 *            the jcc package owner schema or null to look it up from the
	 *            database
	 */
	public JavaStoredProcSession(int cacheSize, String jccOwner) {
		super(jccOwner);
		if (logger.isDebugEnabled()) {
			JFunctions.traceKarg("JavaStoredProcSession(" + cacheSize + ", " + jccOwner
					+ ")");
		}
		stmtMap = new HashMap(cacheSize);
		stmtMap.values().toArray();
		timeStampMap = new HashMap(cacheSize);

		// Works only inside the database Java runtime. Throws when no default connection exists.
		conn = RuntimeContext.getRuntime().getDefaultConnection();
		if (conn == null) {
    		throw new IllegalArgumentException("Oracle runtime returned null for default connection!!!!!!!!!!!!");
    	}
		OracleConnection oconn = (OracleConnection) conn;
		try {
			// Driver-level statement caching is turned off; when enabled, caching is done with
			// stmtMap instead.
			oconn.setImplicitCachingEnabled(false);
			oconn.setExplicitCachingEnabled(false);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		if (logger.isDebugEnabled()) {
			JFunctions.traceKarg("JavaStoredProcSession(...) completing...");
		}
	}

	/**
	 * Leaves the default connection open, since it belongs to the database runtime.
	 */
	public void close() {
	}

	public void close(ResultSet rs, PreparedStatement ps) throws SQLException {
		// cached statements stay open
		if (!caching && ps != null) {
			ps.close();
		}
	}

	/**
	 * Diagnostics to stderr: current user, plus the first role grant and first synonym for
	 * JCHEM_CORE_PKG. Only the first row of each query is shown.
	 */
	public static void printRoleAttributes(Connection conn)
			throws SQLException {
		String sql = "select user from dual";
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			System.err.println("user=" + rs.getString(1));
		} finally {
			stmt.close();
		}

		sql = "select role, owner, table_name, privilege from role_tab_privs where table_name = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				System.err.println("No privilege on any JCHEM_CORE_PKG");
			} else {
				String role = rs.getString("role");
				String owner = rs.getString("owner");
				String tableName = rs.getString("table_name");
				String privilege = rs.getString("privilege");
				System.err.println("role=" + role + ", owner=" + owner
						+ ", table_name=" + tableName + ", privilege="
						+ privilege);
			}
		} finally {
			stmt.close();
		}

		sql = "select owner, synonym_name, table_owner, table_name from all_synonyms where upper(synonym_name) = 'JCHEM_CORE_PKG'";
		stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (!rs.next()) {
				System.err.println("No synonym for any JCHEM_CORE_PKG");
			} else {
				String owner = rs.getString("owner");
				String synName = rs.getString("synonym_name");
				String tableOwner = rs.getString("table_owner");
				String tableName = rs.getString("table_name");
				System.err.println("owner=" + owner + ", synonym_name="
						+ synName + ", table_owner=" + tableOwner
						+ ", table_name=" + tableName);
			}
		} finally {
			stmt.close();
		}
	}
	
	public Connection getConnection() {
		return conn;
	}

	/**
	 * Caching is off by default, so each call returns a new statement that close(rs, ps) closes.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (caching) {
			return cacheStatement(sql);
		}
		return conn.prepareStatement(sql);
	}

	/**
	 * Checks the statement cache for the necessary statement. If the statement
	 * is not in the cache and the statement cache is full, removes the least
	 * recently used one. Inserts the requested statement into the cache, if not
	 * in there.
	 * 
	 * @param stmt
	 *            the sql statement to cache, if not still there
	 * @return the cached prepared statement
	 */
	private PreparedStatement cacheStatement(String stmt) throws SQLException {
		// A hit refreshes the access time that removeLRU compares.
		PreparedStatement ps = (PreparedStatement) stmtMap.get(stmt);
		if (ps != null) {
			timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
			return ps;
		}

		// With 200 the limit is 100. Once 100 statements are cached, one is evicted before each
		// insert, so the cache never exceeds 100.
		if (stmtMap.size() >= DEFAULT_STMT_CACHE_SIZE - 100) {
			removeLRU();
		}
		try {
			return newPreparedStatement(stmt);
		} catch (SQLException sqlE) {
			// Every other SQL error is rethrown unchanged.
			int errCode = sqlE.getErrorCode();
			if (errCode == 1000) { // too many open cursors
				throw new RuntimeException(
						"Please, set the values of the initialization parameter 'open_cursors' to at least 250.");
			}
			throw sqlE;
		}

	}

	/**
	 * Creates the SQL statement for the given string, plus inserts it into the
	 * cache.
	 * 
	 * @return The newly created prepared statement.
	 */
	private PreparedStatement newPreparedStatement(String stmt)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement(stmt);
		stmtMap.put(stmt, ps);
		timeStampMap.put(stmt, new Long(System.currentTimeMillis()));
		return ps;
	}

	/**
	 * Linear scan for the smallest access time. Called only when the cache is non-empty, so a key
	 * is always found.
	 */
	private void removeLRU() throws SQLException {
		String lruStmt = "";
		long lruStmtTime = Long.MAX_VALUE;
		StringBuffer stringBuffer = null;
		for (Iterator iterator = timeStampMap.keySet().iterator(); iterator
				.hasNext();) {
			String stmt = (String) iterator.next();
			long time = ((Long) timeStampMap.get(stmt)).longValue();
			if (time < lruStmtTime) {
				lruStmtTime = time;
				lruStmt = stmt;
			}
		}
		// Both maps are updated together and always hold the same keys.
		timeStampMap.remove(lruStmt);
		PreparedStatement ps = (PreparedStatement) stmtMap.remove(lruStmt);
		if (ps == null) {
			throw new IllegalArgumentException("Statement not cached: "
					+ lruStmt);
		}
		ps.close();
	}

	/**
	 * Prepares a statement bypassing the cache; the caller has to close it.
	 */
	public PreparedStatement prepareStatementNoCache(String stmt)
			throws SQLException {
		return conn.prepareStatement(stmt);
	}

	/**
	 * For caching repeated statements. Closes existing prepared statements and
	 * removes them from the cache
	 */
	public void invalidate(String stmt) {
		if (caching) {
			timeStampMap.remove(stmt);
			PreparedStatement ps = (PreparedStatement) stmtMap.remove(stmt);
			try {
				ps.close();
			} catch (Throwable tbl) {
				tbl.printStackTrace();
			}
		}
	}

	/**
	 * Oracle session id plus a sequence value, for example "12345_7". Computed once per instance.
	 */
	public String getJccSessionId() throws SQLException {
		if (jccSessionId == null) {
			String sql = "SELECT " + getJccOwner()
					+ ".jchem_sessionid_sq.nextval FROM dual";
			Statement stmt = getConnection().createStatement();
			try {
				ResultSet rs = stmt.executeQuery(sql);
				rs.next();
				jccSessionId = getOracleSessionId() + "_"
						+ String.valueOf(rs.getInt(1));
			} finally {
				stmt.close();
			}
		}
		return jccSessionId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Disabling closes and removes all cached statements and clears the access times. A statement
	 * whose close fails stays in stmtMap, and no exception propagates. Enabling leaves the maps as
	 * they are.
	 */
	public void setCaching(boolean b) {
		if (!b) {
			SQLException firstError = null;
			for (Iterator iterator = stmtMap.values().iterator(); iterator
					.hasNext();) {
				PreparedStatement pstmt = (PreparedStatement) iterator.next();
				try {
					pstmt.close();
					iterator.remove();
				} catch (SQLException sqlException) {
					if (firstError == null) {
						firstError = sqlException;
					}
				}
			}
			timeStampMap.clear();
		}
		caching = b;
	}

	/**
	 * Uses the jcc session id in place of the Oracle session id used by the base class.
	 */
	public SessionInfo getSessionInfo() throws SQLException {
		UserInfo userInfo = getUserInfo();
		return new SessionInfo(getJccSessionId(), userInfo.getUserName(), userInfo.getPassword());
	}

	/**
	 * Any non-zero value enables caching.
	 */
	public static void cacheStatements(int b) {
		instance().setCaching(b != 0);
	}

	public static int getCachedStmtCount() {
		return instance().stmtMap.size();
	}

	public static JavaStoredProcSession instance() {
		return instance(null);
	}

	/**
	 * @param jccOwner
	 *            the jcc package owner schema or null to look it up from the
	 *            database
	 */
	public static JavaStoredProcSession instance(String jccOwner) {
		// Created lazily without synchronization. jccOwner counts only on the first call, and
		// later arguments are ignored.
		if (instance == null) {
			instance = new JavaStoredProcSession(DEFAULT_STMT_CACHE_SIZE, jccOwner);
			// Resolves the owner at creation, so a lookup failure surfaces on the first call.
			instance.getJccOwner(); // ensure the jccOwner is calculated
		}
		return instance;
	}

	public static String jccSessionId() throws SQLException {
		return instance().getJccSessionId();
	}

	/**
	 * Looks up the default connection by reflection. Returns null when the sqlj runtime class is
	 * absent or the call fails.
	 */
	public static Connection getJspConnectionReflect() {
		try {
			Class c = Class.forName("sqlj.runtime.RuntimeContext");
			Object runtime = c.getMethod("getRuntime", (Class[]) null).invoke(
					null, (Object[]) null);
			return (Connection) c.getMethod("getDefaultConnection",
					(Class[]) null).invoke(runtime, (Object[]) null);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

}
