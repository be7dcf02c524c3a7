package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache registration/unregistration facilities.
 */
public class CacheRegistrationUtil extends CacheRegistrationBase {

    private static final Logger logger = Logger.getLogger(CacheRegistrationUtil.class.getName());
    
    public static final String PROP_CACHE_REGISTRATION_SENSITIVITY = "cache.registration_sensitivity";
    public static final String CACHE_REGISTRATION_SENSITIVITY_EXCEPTION = "EXCEPTION";
    public static final String CACHE_REGISTRATION_SENSITIVITY_LOG = "LOG";
    public static final String CACHE_REGISTRATION_SENSITIVITY_NONE = "NONE";
    
    protected static String cacheID = generateRandomID();
    protected static boolean permanent = false;
    private ConnectionHandler conh = null;

    private final JChemObserverImpl obs;

    
    /**
     * The observer comes from JChemObserverImpl.create(null); the package-private constructor
     * below takes one from the caller instead.
     */
    public CacheRegistrationUtil(ConnectionHandler conh) throws SQLException {
        super(conh.getConnection(), conh.getPropertyTable());
        this.conh = conh;
        obs = JChemObserverImpl.create(null);
    }
    
    
    CacheRegistrationUtil(ConnectionHandler conh, JChemObserverImpl obs) throws SQLException {
        super(conh.getConnection(), conh.getPropertyTable());
        this.conh = conh;
        this.obs = obs;
    }

    /**
     * Registers a cache identifier in cache registration table, and also sets
     * cache validity timestamp in property table.
     * 
     * @throws SQLException if a cacheID with same value, or a cache with same
     * timestamp exists.
     */
    public void registerCache() throws SQLException {
        // Uses the shared static cacheID and permanent flag, so every instance registers the same
        // ID until setPermanentCacheID() or resetCacheID() changes it.
        registerCache(cacheTable, cacheID, permanent, propertyTable, 
                new Timestamp(System.currentTimeMillis()).toString(), true);
    }
    
    /**
     * Registers a permanet cache identifier in cache registration table, and also sets
     * cache validity timestamp in property table.
     * 
     * @param cacheID a cache identifier. It must be unique in the given database.
     * @throws SQLException if a cacheID with same value, or a cache with same
     * timestamp exists.
     */
    public void registerPermanentCache(String cacheID) throws SQLException {
        // Overwrites the static ID shared by all instances, so a later unRegisterCache() with no
        // argument removes this permanent ID.
        CacheRegistrationUtil.cacheID = cacheID;
        registerCache(cacheTable, cacheID, true, propertyTable, 
                new Timestamp(System.currentTimeMillis()).toString(), true);
    }
    
    /**
     * Registers cache, but sets validity timestamp to given value.
     * 
     * @param cacheID a cache identifier. It must be unique in the given database.
     * @param permanent whether the cache is registered as protected
     * @param timestamp a possibly invalid timestamp
     */
    void registerCache(String registerTablename, String cacheID, boolean permanent, 
            String propertyTableName, String timestamp, boolean updateTimestamp) throws SQLException {
        
        // The cache ID is quote-escaped. The timestamp is embedded as given, so callers pass
        // Timestamp.toString() text.
        String sql = getCacheRegisterer(registerTablename, cacheID, timestamp, permanent);

        Connection c = null;
        // With auto-commit on, the handler's connection is used directly. Otherwise a separate
        // connection is opened, so the commit below does not also commit the caller's pending
        // transaction.
        if (con.getAutoCommit()) {
            c = con;
        } else {
            c = DriverManager.getConnection(conh.getUrl(), conh.getLoginName(), conh.getPassword());
        }
        
        Statement stmt = c.createStatement();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for cache registration:\n  "+sql);
        }
        try {
            stmt.execute(sql);
            if (updateTimestamp) {
                // The timestamp is written on the same connection as the insert, so one commit
                // covers both.
                updateValidityTimestamp(timestamp, c);
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
        } catch (SQLException e) {
            // The exception is rethrown only when the sensitivity property is absent or equals
            // EXCEPTION, ignoring case. Any other value, such as NONE, swallows it (LOG logs it
            // first), and the observer call below still runs.
            DatabaseProperties dp = new DatabaseProperties(conh, false);
            String sensitivity = dp.getProperty(PROP_CACHE_REGISTRATION_SENSITIVITY);
            if (sensitivity == null || sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_EXCEPTION)) {
                throw e;
            }
            if (sensitivity.equalsIgnoreCase(CACHE_REGISTRATION_SENSITIVITY_LOG)) {
                logger.log(Level.WARNING, "Cache registration failed", e);
            }
        } finally {
            try {
                stmt.close();
            } finally {
                if (c != con) {
                    c.close();
                }
            }
        }
        obs.lockStateAfterRegisteringCache(registerTablename, conh);
    }
    
    /**
     * Removes current cacheID from registation tabel.
     */
    public void unRegisterCache() throws SQLException {
        // Unregisters the current static cacheID, which may have been replaced by
        // registerPermanentCache().
        unRegisterCache(cacheTable, cacheID, propertyTable);
    }

    /**
     * Removes the given cacheID from registation tabel.
     */
    public void unRegisterCache(String cacheID) throws SQLException {
        unRegisterCache(cacheTable, cacheID, propertyTable);
    }
    
    /**
     * Removes the given cacheID from registation tabel.
     */
    void unRegisterCache(String registerTablename, String cacheID, String propertyTablename) throws SQLException {
        // Runs on the handler's connection and commits right after the DELETE when that connection
        // is not auto-commit and the handler allows commits.
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = getCacheUnregisterer(registerTablename, cacheID);
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for cache unregistration:\n  "+sql);
        }
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        // Order matters: the row is deleted first, then the validity timestamp is bumped, then the
        // logs of this ID are removed.
        obs.lockStateAfterUnregistring(registerTablename, conh);
        
        // Update validity timestamp in order to invalidate other caches.
        updateTimestamp(new Timestamp(System.currentTimeMillis()).toString(), con);

        // removing cache-entries and indexing logs
        ArrayList<String> del_id = new ArrayList<String>();
        // The cleanup API takes a list, so the single ID is wrapped. It is called once with each
        // value of its boolean flag.
        del_id.add(cacheID);
        CachePool.removeLogsForExpiredCaches(conh, del_id, false, obs);
        CachePool.removeLogsForExpiredCaches(conh, del_id, true, obs);

    }

    /**
     * Updates validity timestamp of cachin system in property table.
     * Creates row if it does not exists yet.
     * @param timestamp timestamp of current time 
     */
    void updateValidityTimestamp(String timestamp) throws SQLException {
        updateValidityTimestamp(timestamp,con);
    }
    
    /**
     * Updates validity timestamp of cachin system in property table.
     * Creates row if it does not exists yet.
     * @param timestamp timestamp of current time 
     * @param c Connection to use
     */
    void updateValidityTimestamp(String timestamp, Connection c) throws SQLException {
        
        // Check-then-write keeps a single validity row. The insert is used only when no row has
        // been read back yet.
        if (!timestampExists(c)) {
            addTimestamp(timestamp, c);
        } else {
            updateTimestamp(timestamp, c);
        }
    }
    
    /**
     * Checks whether cahce system validity timestamp exists in property table.
     */
    protected boolean timestampExists(Connection c) throws SQLException {
        // A row holding a null prop_value also counts as missing here.
        return (getTimestamp(c) != null);
    }
    
    /**
     * Reads cache IDs from cache registry.
     * @return cache IDs
     */
    public ArrayList getRegisteredCacheIDs() throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nCall to CacheRegistrationBase.getCacheRegistrationInfos()");
        }
        // The raw list holds the String IDs in registry order, one per registration info.
        CacheRegistrationInfo[] cri = getCacheRegistrationInfos();
        ArrayList ret = new ArrayList();
        for (int i = 0; i < cri.length; i++) {
            ret.add(cri[i].getCacheId());
        }
        return ret;
    }
    
    /**
     * Checks whether a cache with the given cache ID is registered with the
     * given table.
     */
    public boolean isCacheIDRegistered(String cacheID) throws SQLException {
        // The ID is bound as a parameter, so it needs no quote escaping here.
        String sql = "SELECT cache_id FROM " + cacheTable + " WHERE " + "cache_id" + " = ?";
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for checking existence of registered cache ID "+cacheID+":\n"+sql);
        }
        CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh, sql);
        try {
            pstmt.setString(1, cacheID);
            ResultSet rs = pstmt.executeQuery();
            try {
                // True when at least one row matches. A duplicate ID still gives true.
                boolean ret = rs.next();
                obs.lockStateAfterIsCacheIDRegistered(cacheTable, conh);
                return ret;
            } finally {
                rs.close();
            }
        } finally {
            pstmt.close();
        }
    }


    /**
     * Reads the validity timestamp record from the property table.
     * Returns <code>null</code> if there is none.
     */
    protected String getTimestamp(Connection c) throws SQLException {
        String ret = null;
        if (c != con) {
            ret = runOnConnection(c, getTimestampReader(), true);
            obs.lockStateAfterGettingTimestamp(propertyTable, conh);
            return ret;
        }
        CommitableStatement stmt = CommitableStatement.create(conh);
        try {
            String sql = getTimestampReader();
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, "\nSQL for checking existence of timestamp:\n"+sql);
            }
            ResultSet rs = stmt.executeQuery(sql);
            try {
                // Only the first matching row is read. With no row, null is returned.
                if (rs.next()) {
                    ret = rs.getString(1);
                }
            } finally {
                rs.close();
            }

        } finally {
            stmt.close();
        }
        obs.lockStateAfterGettingTimestamp(propertyTable, conh);
        return ret;
    }
    
    /**
     * Adds new timestamp to property table.
     */
    protected void addTimestamp(String timestamp, Connection c) throws SQLException {
        // Inserts a new validity row. Callers check first with timestampExists(), so normally no
        // duplicate row is created.
        if (c != con) {
            runOnConnection(c, getTimestampInserter(timestamp), false);
            obs.lockStateAfterAddingTimestamp(propertyTable, conh);
            return;
        }
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = getTimestampInserter(timestamp);
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nSQL for adding timestamp:\n"+sql);
        }
        try {
            stmt.execute(sql);
        } finally {
            stmt.close();
        }
        obs.lockStateAfterAddingTimestamp(propertyTable, conh);
    }
    
    /**
     * Updates timestamp in property table.
     */
    protected void updateTimestamp(String timestamp, Connection c) throws SQLException {
        if (c != con) {
            runOnConnection(c, getTimestampUpdater(timestamp), false);
            obs.lockStateAfterUpdatingTimestamp(propertyTable, conh);
            return;
        }
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = getTimestampUpdater(timestamp);
        if (logger.isLoggable(Level.FINER)) {
           logger.log(Level.FINER, "\nSQL for updating timestamp:\n"+sql);
        }
        try {
            // Updates every row named cache.validity_timestamp. With no such row nothing changes,
            // and no error is raised.
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        obs.lockStateAfterUpdatingTimestamp(propertyTable, conh);
    }
    
    protected String getCacheRegisterer(String registerTablename, String cacheID, String timestamp, boolean isProtected) {
        return new StringBuilder()
            .append("INSERT INTO ").append(registerTablename)
            .append(" (").append("cache_id").append(", ").append("registration_time")
            .append(", ").append("is_protected").append(") ")
            .append(" VALUES ('").append(escapeLiteral(cacheID)).append("', '")
            .append(timestamp).append("', ").append(isProtected?1:0).append(")")
            .toString();
    }

    private String getCacheUnregisterer(String registerTablename, String cacheID) {
        return new StringBuilder()
            .append("DELETE FROM ").append(registerTablename)
            .append(" WHERE ").append("cache_id").append("='")
            .append(escapeLiteral(cacheID)).append("'")
            .toString();
    }

    /**
     * Doubles single quotes so the value can be embedded in an SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // Example: a'b becomes a''b. A null ID is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs one statement on the given connection; for a query, returns the first column of the first row.
     */
    private static String runOnConnection(Connection c, String sql, boolean query) throws SQLException {
        Statement s = c.createStatement();
        try {
            if (!query) {
                s.executeUpdate(sql);
                return null;
            }
            ResultSet rs = s.executeQuery(sql);
            try {
                return rs.next() ? rs.getString(1) : null;
            } finally {
                rs.close();
            }
        } finally {
            s.close();
        }
    }
    
    private String getTimestampReader() {
        String ret = new StringBuilder()
        .append("SELECT prop_value FROM ")
        .append(propertyTable)
        .append(" WHERE ")
        .append("prop_name")
        .append(" = '")
        .append("cache.validity_timestamp")
        .append("'")
        .toString();

        
        return ret;
    }
    
    private String getTimestampInserter(String timestamp)  {
        String ret = "INSERT INTO "+propertyTable+" (prop_name, prop_value) VALUES ("
        + "'"+"cache.validity_timestamp"+"', "
        + "'"+timestamp+"'"
        + ")";
        return ret;
    }

    private String getTimestampUpdater(String timestamp) {
        return new StringBuilder()
            .append("UPDATE ").append(propertyTable)
            .append(" SET prop_value = '").append(timestamp)
            .append("'")
            .append(" WHERE ").append("prop_name")
            .append("='").append("cache.validity_timestamp")
            .append("'")
            .toString();
    }
    
    /**
     * Generates a random cache ID.
     * @return  random String
     */
    static String generateRandomID() {
        // A UUID string has 36 characters including 4 hyphens, so the result is 32 hex characters,
        // the maximum ID length setPermanentCacheID() allows.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
    
    /**
     * Sets the cache ID to be registered at the next call of registerCache().
     * @param   cacheIdentifier
     * cache ID to be registered at the next call of registerCache().
     * @throws  IllegalArgumentException
     * if the given cache ID is null or empty, or is longer than 32 characters
     * @see     #registerCache()
     */
    public static void setPermanentCacheID(String cacheIdentifier) throws IllegalArgumentException {
        if (cacheIdentifier == null) {
            throw new IllegalArgumentException("Cache ID cannot be null!");
        }
        if (cacheIdentifier.length() == 0) {
            throw new IllegalArgumentException("Cache ID cannot be empty!");
        }
        if (cacheIdentifier.length() > 32) {
            throw new IllegalArgumentException(
                    "Cache ID cannot be longer than 32 characters!");
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nPermanent cache ID set to "+cacheIdentifier);
        }
        // From here on, registerCache() registers this ID as protected. resetCacheID() changes the
        // ID but leaves permanent true.
        cacheID = cacheIdentifier;
        permanent = true;
    }
    
    /**
     * Gets the cache ID that will be registered at the next call of
     * registerCache().
     * @return  cache ID
     */
    public static String getCacheID() {
        return cacheID;
    }
    
    /** Whether cache registration is permanent.
     */
    public static boolean isPermanent() {
        return permanent;
    }
    
    /**
     * Resets the cache ID to be registered with the next call of
     * registerCache() to a random value.
     * @see     #registerCache()
     */
    public static void resetCacheID() {
        // Only the ID is replaced. The permanent flag keeps its current value.
        cacheID = generateRandomID();
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "\nCache ID set to "+cacheID);
        }
    }
    
}
