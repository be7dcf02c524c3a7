package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

final class CachePool implements Serializable {
    private static Logger logger = Logger.getLogger(CachePool.class.getName());
    /**
     * Size of a megabyte in bytes
     */
    private static final int MEGABYTE_SIZE = 1048576;

    /**
     * Size of an hour in millisecond.
     */
    private static final int HOUR_IN_MS = 3600000;

    /**
     * The cache.
     */
    Hashtable<String, JChemCache> cacheHash = new Hashtable<String, JChemCache>();

    /**
     * Maximum memory usable by the caches in bytes; negative until set by {@link #setMemSize(int, int)}.
     */
    long maxCacheMemory = -1;

    /**
     * Auto-detected (use up to all the availabe memory)
     */
    public static final int DETECT = -1;
    /**
     * 0 = no timeout
     */
    public static final double DEFAULT_EXPIRATION_TIME = 0;
    /**
     *  expiration time, in hours
     */
    private double expirationTime = DEFAULT_EXPIRATION_TIME;

    /**
     * Age in milliseconds after which a non-protected cache registration expires.
     */
    static long cacheRegistrationTimeout = 24 * HOUR_IN_MS;

    /**
     * Cache administration timeout in milliseconds.
     */
    static long cacheAdministrationTimeout = HOUR_IN_MS;

    /**
     * Tries to find out how much memory is available. Calculates and sets the limits
     * for creating caches according to the specified parameters.
     * 
     * @param maxCacheSizeMB maximum cache size in MB, after which no caches are created
     * @param minFreeMemMB minimum free memory in Mb
     */
    public synchronized void setMemSize(int maxCacheSizeMB, int minFreeMemMB) {
        // Only the first call takes effect; once a non-negative limit is stored, later arguments
        // are ignored.
        if (maxCacheMemory >= 0) {
            return;
        }
        // Widened to long before the megabyte multiply, so 4096 MB gives 4294967296 bytes, which
        // would overflow an int.
        long maxCacheSize = maxCacheSizeMB;
        long minFreeMem = minFreeMemMB;
        // DETECT (-1) is kept as is so later checks can recognise it; any other negative value is
        // treated as 0.
        if (maxCacheSize != DETECT) {
            if (maxCacheSize < 0) {
                maxCacheSize = 0;
            }
            maxCacheSize *= MEGABYTE_SIZE;
        }
        if (minFreeMem != DETECT) {
            if (minFreeMem < 0) {
                minFreeMem = 0;
            }
            minFreeMem *= MEGABYTE_SIZE;
        }
        // With no free-memory reserve and a fixed cap, the runtime is not measured.
        if (minFreeMem == 0 && maxCacheSize != DETECT) {
            /*
             * if we do not have to detect anything, do not actually try to detect
             */
            maxCacheMemory = maxCacheSize;
        } else {

            // try to discover the size of the available memory

            Runtime rt = Runtime.getRuntime();
            long max = 0;
            try {
                max = rt.maxMemory(); // the max reported by java
            } catch (NoSuchMethodError e) {
                /*
                 * if java does not recognize the maxMemory method, do not
                 * use manual caching
                 */
                maxCacheMemory = Long.MAX_VALUE;
                // Long.MAX_VALUE as the limit means freeMemoryIfNecessary never finds the pool
                // over its limit.
                return;
            }
            // Asks for a collection first so that garbage does not shrink the free figure; the JVM
            // may ignore the request.
            System.gc(); // request garbage collection
            long total = rt.totalMemory(); // that is currently allocated
            long free = rt.freeMemory(); // free space on the allocated memory

            // Memory the heap can still grow into plus free space inside the current heap; with
            // max 1024 MB, total 512 MB and free 100 MB this gives 612 MB.
            long available = max - total + free; // free space on un-allocated memory

            // The reserve is a tenth of available memory, clamped to 20–100 MB: 612 MB gives about
            // 61 MB, 100 MB gives 10 MB raised to 20 MB, and 2000 MB gives 200 MB lowered to 100
            // MB.
            if (minFreeMem == DETECT) {
                // minFreeMem is 1/10 of available, kept between 20Mb and 100Mb
                minFreeMem = available / 10;
                if (minFreeMem < 20 * MEGABYTE_SIZE) {
                    minFreeMem = 20 * MEGABYTE_SIZE;
                }
                if (minFreeMem > 100 * MEGABYTE_SIZE) {
                    minFreeMem = 100 * MEGABYTE_SIZE;
                }
            }
            // This goes negative when available memory is below the reserve; the clamp at the end
            // turns it into zero.
            long toAllocate = available - minFreeMem; // Allocatable memory we can use for cache

            if (maxCacheSize == DETECT) {
                maxCacheSize = available - minFreeMem;  // we allocate everything allocatable
                if (maxCacheSize < 0) {
                    maxCacheSize = 0;
                }
            }

            // we cannot allocate more memory as permitted for cache
            maxCacheMemory = (toAllocate < maxCacheSize) ? toAllocate : maxCacheSize;
        }
        // A negative result is clamped to zero, and because the limit is now non-negative, later
        // calls to setMemSize return at once.
        if (maxCacheMemory < 0) {
            maxCacheMemory = 0;
        }
    }
    

    /**
     * Returns the {@link JChemCache}.
     * @return The cache.
     */
    public synchronized JChemCache getCache(String hashKey) {
    	JChemCache cache = cacheHash.get(hashKey);
    	return cache;
    }

    /**
     * Removes all tables from the cache.
     */
    public synchronized void clear() {    	
        cacheHash.clear();
    }
    
	
    /**
     * Counts the total memory usage of its {@link JChemCache} objects.
     * @return The total memory usage of {@link JChemCache} objects
     * included in the {@link CachePool} in bytes.
     */
    public long getTotalCacheSize() {
        long result = 0;
        Enumeration<JChemCache> e = cacheHash.elements();
        while (e.hasMoreElements()) {
            result += e.nextElement().getSize();
        }
        return result;
    }
   
    /**
     * Writes the passed {@link JChemCache} object to the
     * internal {@link Hashtable} under the specified key.
     * @param cache The {@link JChemCache} to be written.
     * @param structureTableHashKey The hash key of the
     * cache objects in the hash.
     */
    public synchronized void put(String structureTableHashKey, JChemCache cache) {
        cacheHash.put(structureTableHashKey, cache);
    }

    /**
     * Tries to drop one tables cache to make room for new tables. It drops the
     * least recently searched cache that has no active searchers.
     * @param hashKey The hash assigned to the new search to be executed.
     * @return true if a cache was dropped, false if no cache could be dropped.
     */
    public synchronized boolean dropOneTableCache(String hashKey) {
        Enumeration<String> e = cacheHash.keys();
        if (hashKey == null) {
            hashKey = "";
	}
        long oldestSearch = Long.MAX_VALUE;
        String cacheToRemove = null;
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (key.equals(hashKey)) {
               continue;
            }
            JChemCache cache = cacheHash.get(key);
            int searcherCount = 0;
            // The searcher count is read while holding the searchers collection's own lock.
            synchronized (cache.getSearchers()) {
                searcherCount = cache.getSearchers().size();
            }
            // Only caches with no active searchers are candidates; among them the one with the
            // smallest last-search time wins, and on a tie the first one enumerated is kept.
            if (searcherCount == 0) {
                if (cache.getLastSearch() < oldestSearch) {
                    oldestSearch = cache.getLastSearch();
                    cacheToRemove = key;
                }
            }
        }
	if (cacheToRemove != null) {
            // For keys starting with PT_ID_ the table name is the text after the first dot, so
            // PT_ID_7.MOLS gives MOLS; other keys are used as the name unchanged.
            String tableNameToDrop = (cacheToRemove.startsWith("PT_ID_")) ? 
                 cacheToRemove.substring(cacheToRemove.indexOf(".") + 1)
                 : cacheToRemove;
	    logger.log(Level.FINER, "Table " + tableNameToDrop + " is dropped in dropOneTableCache()");
            System.err.println("WARNING: Due to lack of memory the following table" +
                " had to be dropped from the cache: " + tableNameToDrop);

            cacheHash.remove(cacheToRemove);
            return true;
        }
        return false;
    }

    /**
     * Drops certain tables in the cache. These are those tables
     *   - whose hash key contains the property table's id of the given hash key
     *     and whose table name is not included in the list of existing tables
     *   - which hasn't been accessed within the configured time interval
     * 
     * @param tableToExclude This is the table that does not have to be dropped, 
     * because it belongs to the current search.
     * @param hashKey The hash key assigned to the table to exclude.
     * @param existingTables The list of existing tables and views on the
     * current <tt>Connection</tt>.
     */
     public synchronized void purgeExpiredTables(String tableToExclude, String hashKey, List<String> existingTables) {

        StringBuffer logMsg = null;
        boolean finerLogEnabled = logger.isLoggable(Level.FINER);
        boolean finestLogEnabled = logger.isLoggable(Level.FINEST);

        // Only keys with the PT_ID_ prefix allow purging by property table. hashKey must be
        // non-null and contain a dot, since substring(0, -1) throws.
        if (hashKey.startsWith("PT_ID_")) {

            String ptid = hashKey.substring(0, hashKey.indexOf("."));

            if (tableToExclude == null) {
                tableToExclude = "";
            }
		
            if (finerLogEnabled) {
                logger.log(Level.FINER, "Purging expired tables");
            }
            
            if (finestLogEnabled) {
                logMsg = new StringBuffer("\n Property table ID: " + ptid + "\n");
                logMsg.append(" Table to exclude: " + tableToExclude + "\n");
                logMsg.append(" Hash key: " + hashKey + "\n");

                logMsg.append(" Existing tables\n");
                Iterator<String> exists = existingTables.iterator();
                while (exists.hasNext()) {
                    String key = exists.next();            
                    logMsg.append("** " + key + "\n");
                }
                logMsg.append("\n");
 
                logMsg.append(" Table(s) found\n");
                logger.log(Level.FINEST, logMsg.toString());
            }

            Vector<String> cachesToDelete = new Vector<String>();
            Enumeration<String> k = cacheHash.keys();
            logMsg = new StringBuffer(" Table(s) found\n");
            while (k.hasMoreElements()) {
                String key = k.nextElement();
                if (!key.startsWith(ptid + ".")) {
                    continue;
		}
                String tableName = (key.startsWith("PT_ID_")) ? 
                                   key.substring(key.indexOf(".") + 1)
                                   : key;
                if (finestLogEnabled) {
                    logMsg.append("** Hash key: " + key + "\n");
                    logMsg.append("**** Tablename: " + tableName + "\n");
                }  
                // The current search's own key is always kept; any other key for this property
                // table is dropped when its table name is missing from existingTables.
                if (!key.equals(hashKey) && 
                    !existingTables.contains(tableName)) {
                    // Keys are collected here and removed in a separate pass after the enumeration
                    // ends.
                    cachesToDelete.add(key);
                }
            }
            if (finestLogEnabled) {
                logger.log(Level.FINEST, logMsg.toString());
            }

            if (finerLogEnabled) {
                logMsg = new StringBuffer(" Table(s) deleted from cachepool:\n");
            }
            Enumeration<String> d = cachesToDelete.elements();
            while (d.hasMoreElements()) {
                String table = d.nextElement();
                cacheHash.remove(table);
                if (finerLogEnabled) {
                    logMsg.append("** " + table + "\n");
                }
            }
            if (finerLogEnabled) {
                logMsg.append("\n");
                logger.log(Level.FINER, logMsg.toString());
            }
        }
        else {
            if (finerLogEnabled) {
                logger.log(Level.FINER, " No appropriate property table identifier exists!\n\n");
            }
        }

        // An expiration time of zero or less means caches never time out, so the age-based pass is
        // skipped.
        if (expirationTime <= 0) {
            return;
	}

        if (finerLogEnabled) {
            logMsg = new StringBuffer(" Cashes removed due to expiration:\n");
        }
        // now, look for tables which are expired and 
        // remove cache from the list:
        Enumeration<String> e = cacheHash.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            if (key.equals(hashKey)) {
                continue;
            }
            JChemCache cache = cacheHash.get(key);
            // Milliseconds since the last search are converted to hours, so 5400000 ms gives 1.5;
            // with an expiration time of 1 this cache qualifies.
            double elapsedHours = System.currentTimeMillis() - cache.getLastSearch();
            elapsedHours /= HOUR_IN_MS;
            int searcherCount = 0;
            synchronized (cache.getSearchers()) {
                searcherCount = cache.getSearchers().size();
            }
            // Both conditions must hold: the age must strictly exceed the limit, and caches with
            // active searchers are kept whatever their age.
            if (elapsedHours > expirationTime && searcherCount == 0) {
                cacheHash.remove(key);
                if (finerLogEnabled) {
                    logMsg.append("** " + key + "\n");
                }
            }
        }
        if (finerLogEnabled) {
            logMsg.append("\n");	
            logger.log(Level.FINER, logMsg.toString());
        }
    }

    /**
     * Sets the cache expiration time. 
     * @param expirationTime The expiration time.
     */
    public synchronized void setExpirationTime(double expirationTime) {
        this.expirationTime = expirationTime;
    }
    /**
     * Returns the hash keys of the currently cached tables with the estimated memory 
     * size of the cache of the corresponding tables, as Hashtable.
     * @param performLog whether to log the caches at FINEST level
     * @return Hashtable with the hash keys of cached tables and their estimated sizes.
    */
    public synchronized Hashtable<String, Long> getCachedTables(boolean performLog) {
        Hashtable<String, Long> result = new Hashtable<String, Long>();
        ArrayList<String> keys = new ArrayList<String>();
        Enumeration<String> e = cacheHash.keys();
        while (e.hasMoreElements()) {
            String key = e.nextElement();
            keys.add(key);
        }
        // Keys are sorted only so the log lists caches in key order; the returned Hashtable keeps
        // no order.
        Collections.sort(keys);
        int size = keys.size();

        boolean finestLogEnabled = logger.isLoggable(Level.FINEST) && performLog;
        if (finestLogEnabled) {
            logger.log(Level.FINEST, "\nLoaded caches:");
        }

        for (int x = 0; x < size; x++) {
            String key = keys.get(x);
            JChemCache cache = cacheHash.get(key);
            long memSize = cache.getSize();
            result.put(key, new Long(memSize));

            if (finestLogEnabled) {
                logger.log(Level.FINEST, "** Hash key: " + key + ", estimated size: " + memSize);
            }
        }
        return result; 
    }

    /**
     * Tries to free up memory if there is no more space in the cache
     * @param sCache The actual cache object where there is no more space
     * @return True on success
     */
    boolean freeMemoryIfNecessary(JChemCache sCache) {
        // Drops one cache per round and recounts until the total fits; returns false once nothing
        // can be dropped, for example when every other cache has searchers.
        for (long totalSize = this.getTotalCacheSize(); totalSize > maxCacheMemory; totalSize = this.getTotalCacheSize()) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER, 
                    "\nTrying to drop a structure cache " +
                    " due to lack of sufficient memory!" +
                    "\nCurrent cache estimated size: " + sCache.getSize() + 
                    "\nTotal estimated size:" + totalSize + 
                    "\nMax. size:" + this.maxCacheMemory);
            }
            // The cache that needs the room is passed as the excluded key, so it is never dropped
            // to make room for itself.
            if (!this.dropOneTableCache(sCache.cacheHashKey)) {
                return false;
            }
            if (logger.isLoggable(Level.FINEST)) {
                getCachedTables(true);
            }
        }
        return true;
    }

    /**
     * Setter method for {@link #cacheRegistrationTimeout} property.
     * @param value new value of {@link #cacheRegistrationTimeout} in milliseconds
     */
    static void setCacheRegistrationTimeout(long value) {
        cacheRegistrationTimeout = value;
    }

    /**
     * Setter method for {@link #cacheAdministrationTimeout} property.
     * @param value new value of {@link #cacheAdministrationTimeout} in milliseconds
     */
    static void setCacheAdministrationTimeout(long value) {
        cacheAdministrationTimeout = value;
    }

    /**
     * An existing non-permanent registration gets its timestamp refreshed, an existing permanent
     * one is left untouched, and a missing one is registered.
     */
    static void manageRegistration(
             String cacheID, 
             boolean permanent, long registrationTime, 
             ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        if (isRegistered(cacheID, conh, obs)) {
            if (!permanent) {
                updateCacheRegistration(cacheID, registrationTime, conh, obs);
            }
        } else {
            tryRegistration(cacheID, permanent, registrationTime, conh, obs);
        }
    }
    
    /**
     * Returns true if at least one registration row has this cache id.
     */
    private static boolean isRegistered(String cacheID, ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        boolean ret = false;
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);
        String sql = new StringBuilder().
                           append("SELECT ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME).
                           append(" FROM ").append(crTable).
                           append(" WHERE ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME).append("='").append(cacheID).append("'").
                           toString();
        if (JChemCache.logger.isLoggable(Level.FINER)) {
            JChemCache.logger.log(Level.FINER, "\nSQL for deciding whether cache is registered:\n  " + sql);
        }
        CommitableStatement stmt = CommitableStatement.create(conh);
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                if (rs.next()) {
                    ret = true;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        // The observer is notified only after a successful lookup; an SQLException skips it.
        obs.lockStateAfterTableRegistered(crTable, conh);
        return ret;
    }

    
    /**
     * Deletes the log records of the given expired cache IDs from the log tables
     * of the given structure tables.
     * @param conh
     * @param expiredCacheIds
     * @param tableNames
     * @param obs
     * @throws SQLException
     */
    static void removeLogsForExpiredCaches(ConnectionHandler conh, ArrayList<String> expiredCacheIds, List<String> tableNames, JChemObserverImpl obs) 
    throws SQLException {
        // For each structure table, deletes that table's log rows for every expired id. On an
        // SQLException the observer is told, the rest of that table's ids are skipped and the next
        // table is processed; the exception is not rethrown.
        boolean finerLogEnabled = JChemCache.logger.isLoggable(Level.FINER);
        boolean finestLogEnabled = JChemCache.logger.isLoggable(Level.FINEST);
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            String logTableToPurge = TableInfo.getLogTableName(tableName);
            String sql_deletelog = new StringBuilder("DELETE FROM ").
                  append(logTableToPurge).
                  append(" WHERE ").append("cache_id").append("=?").toString();
            
            if (finerLogEnabled) {
                JChemCache.logger.log(Level.FINER, "\nSQL for purging expired log records from table " + logTableToPurge + "\n  " + sql_deletelog);
            }
            CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(conh, sql_deletelog);
            try {
                for (int j = 0; j < expiredCacheIds.size(); j++) {
                    String cacheID = expiredCacheIds.get(j);
                    if (finestLogEnabled) {
                        JChemCache.logger.log(Level.FINEST, "** Cache ID: " + cacheID);
                    }
                    pstmt.setString(1, cacheID);
                    try {
                        pstmt.execute();
                        obs.lockStateAfterLogTablePurge(logTableToPurge, conh);
                    } catch (SQLException e) {
                        if (finerLogEnabled) {
                            JChemCache.logger.log(Level.FINER, "Could not purge or commit deletion of expired cache-records from table " + logTableToPurge + ".", e);
                        }
                        obs.lockStateAfterLogTablePurgeException(logTableToPurge, conh);
                        pstmt.close();
                        break;
                    }
                }
            } finally {
                pstmt.close();
            }
        }
    }

    /**
     * Resolves the structure table list for either index tables or non-index tables, then purges
     * their logs.
     */
    static void removeLogsForExpiredCaches(ConnectionHandler conh, ArrayList<String> expiredCacheIds, boolean indexTable, JChemObserverImpl obs) 
    throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, indexTable);
        removeLogsForExpiredCaches(conh, expiredCacheIds, dbProps.getStructureTableNames(), obs);
    }


    /**
     * Removes registrations older than cacheRegistrationTimeout that are not protected, except
     * excludedCacheID, after purging their log rows.
     */
    static void deleteExpiredCacheRegistrationsAndLogs(String excludedCacheID, ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        boolean finerLogEnabled = JChemCache.logger.isLoggable(Level.FINER);

        conh.getConnection();
        // The cutoff is now minus the timeout, 24 hours by default, written in Timestamp's text
        // form and compared as a quoted SQL literal.
        String timestampInPast = new Timestamp(System.currentTimeMillis() - cacheRegistrationTimeout).toString();
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);

        // retrieve allegedly expired caches
        String sql_postfix = new StringBuilder()
                .append(" FROM ").append(crTable)
                .append(" WHERE (")
                .append(CacheRegistrationBase.CACHE_TIME_FIELD_NAME).append("<'").append(timestampInPast).append("')")
                .append(" AND (")
                .append(CacheRegistrationBase.CACHE_PROTECTED_FIELD_NAME).append("=0)")
                .append(" AND ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME).append("<>'").append(excludedCacheID).append("'")
                .toString();
        // GROUP BY returns each expired cache id once even if it has several rows.
        String sql_retrive = new StringBuilder()
                      .append("SELECT ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME)
                      .append(sql_postfix)
                      .append(" GROUP BY ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME)
                      .toString();

        if (finerLogEnabled) {
            JChemCache.logger.log(Level.FINER, "\nSQL for selecting temporary caches when deleting expired cache registrations:\n  " + sql_retrive);
        }
        ArrayList<String> temp_caches = new ArrayList<String>();
        CommitableStatement stmt = CommitableStatement.create(conh);
        try {
            ResultSet rs = stmt.executeQuery(sql_retrive);
            try {
                while (rs.next()) {
                    temp_caches.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        // delete all allegedly expired cache records
        if (temp_caches.size() > 0) {
            // remove log records for expired cache IDs
            removeLogsForExpiredCaches(conh, temp_caches, true, obs);
            // Logs are purged for both index and non-index tables before the registrations go, so
            // if log purging throws, the registrations remain and are found again on the next run.
            removeLogsForExpiredCaches(conh, temp_caches, false, obs);
            // remove expired cache IDs
            String sql_delete = "DELETE " + sql_postfix;

            if (finerLogEnabled) {
                JChemCache.logger.log(Level.FINER, "\nSQL for removing cache registrations:\n  " + sql_delete);
            }
            CommitableStatement stmtForDelete = CommitableStatement.create(conh);
            try {
                stmtForDelete.executeUpdate(sql_delete);
                obs.lockStateAfterCRTableDeleteMarked(crTable, conh);
            } finally {
                stmtForDelete.close();
            }
        }
    }

    /**
     * Sets the registration time to registrationTime, so the registration expires
     * cacheRegistrationTimeout after that moment.
     */
    static void updateCacheRegistration(String cacheID, long registrationTime, ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        String timestamp = new Timestamp(registrationTime).toString();
        String crTable = DatabaseProperties.getCacheRegistrationTableName(conh);
        String sql = new StringBuilder().
                append("UPDATE ").append(crTable).
                append(" SET ").append(CacheRegistrationBase.CACHE_TIME_FIELD_NAME).append("='").append(timestamp).append("'").
                append(" WHERE ").append(CacheRegistrationBase.CACHE_ID_FIELD_NAME).append("='").append(cacheID).append("'").
                toString();
        if (JChemCache.logger.isLoggable(Level.FINER)) {
            JChemCache.logger.log(Level.FINER, "\nSQL for updating registration:\n  " + sql);
        }
        CommitableStatement stmt = CommitableStatement.create(conh);
        try {
            stmt.executeUpdate(sql);
            obs.lockStateAfterCRTableDeleteMarked(crTable, conh);
        } finally {
            stmt.close();
        }
    }

    /**
     * Deletes every log row whose cache_id equals markID.
     */
    static void deleteMarkedLogRecords(String logTableName, String markID, ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = new StringBuilder().
                             append("DELETE FROM ").append(logTableName).
                             append(" WHERE ").append("cache_id").append("='").append(markID).append("'").
                             toString();
        if (JChemCache.logger.isLoggable(Level.FINER)) {
            JChemCache.logger.log(Level.FINER, "\nSQL for deleting marked log records:\n  " + sql);
        }
        try {
            stmt.executeUpdate(sql);
            obs.lockStateAfterCRTableDeleteMarked(logTableName, conh);
        } finally {
            stmt.close();
        }
    }

    
    /**
     * Relabels a cache's log rows from cacheID to markID in the cache_id column;
     * deleteMarkedLogRecords with the same markID removes them.
     */
    static void markLogRecords(String cacheID, String logTableName, String markID, ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        CommitableStatement stmt = CommitableStatement.create(conh);
        String sql = new StringBuilder().
                             append("UPDATE ").append(logTableName).
                             append(" SET ").append("cache_id").append("='").append(markID).append("'").
                             append(" WHERE ").append("cache_id").append("='").append(cacheID).append("'").
                             toString();
        if (JChemCache.logger.isLoggable(Level.FINER)) {
            JChemCache.logger.log(Level.FINER, "\nSQL for marking log records:\n  " + sql);
        }
        try {
            stmt.executeUpdate(sql);
            obs.lockStateAfterCRTableMark(logTableName, conh);
        } finally {
            stmt.close();
        }
    }

    private static void tryRegistration(String cacheID, boolean permanent, long registrationTime, 
                                        ConnectionHandler conh, JChemObserverImpl obs) 
    throws SQLException {
        String cacheRegisterTableName = DatabaseProperties.getCacheRegistrationTableName(conh);
        String propertyTableName = conh.getPropertyTable();
        CacheRegistrationUtil cru = new CacheRegistrationUtil(conh, obs);
        cru.registerCache(cacheRegisterTableName, cacheID, permanent, propertyTableName,new Timestamp(registrationTime).toString(), false);
    }
}
