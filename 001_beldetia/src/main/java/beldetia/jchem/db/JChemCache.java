package beldetia.jchem.db;

import beldetia.agent.NoSize;
import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;
import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of a table cache. It keeps the cd_id values of the loaded rows in cd_id[0..itemCount),
 * sorted ascending after each successful load, and refreshes them from the log table. Subclasses
 * store the per-row data and add entries in processResultSet.
 */
abstract class JChemCache {

    static Logger logger = Logger.getLogger(JChemCache.class.getName());

    /**
     * Status values are bit flags that are combined with | and tested with &.
     */
    public static final int STATUS_LOADED         = 0x0001;
    public static final int STATUS_UPDATED        = 0x0002;
    public static final int STATUS_UNSUCCESFUL    = 0x0004;
    public static final int STATUS_OUT_OF_MEMORY  = 0x0008;

    public static final String SMARTS_SEPARATOR = Character.valueOf((char)30).toString(); // ASCII 30: record separator

    protected static final float CAPACITY_INCREMENT_RATIO = 1.5f;
    protected static final float DATA_INCREMENT_RATIO = 1.25f;
    protected static final int DB_CHUNK_SIZE = 2000;
    protected static final int MAX_IN_CLAUSE_SIZE = 1000;
    public static final int FETCH_SIZE = 2000;
    protected static final String TABLE_ALIAS = "a";

    protected int initialCapacity;
    
    /**
     * The list of searchers using this cache.
     */    
    @NoSize
    private final List<JChemSearch> searchers =
            Collections.synchronizedList(new ArrayList<JChemSearch>());

    /**
     * Stays Long.MAX_VALUE until the first loadCache call.
     */
    private long lastSearch = Long.MAX_VALUE;
    private final String timeStamp;

    /**
     * This is the actual database alias of the table from which the cache
     * is built (it will be used as table name in queries).
     */
    protected final String tableName;

    protected final String logTableName;

    /**
     * Identifier assigned to the cache for purging logs.
     */
    protected final String cacheID;

    protected String cacheHashKey = null;
    protected int[] cd_id;                          //IDs of the cached structures
    protected int itemCount = 0;                  //number of cd_id items
    protected int invalidItems = 0;
    protected boolean loaded = false;               //cache status
    protected int rdbms;

    @NoSize
    protected Connection con = null;

    @NoSize
    protected DatabaseProperties dbProp = null;

    @NoSize
    protected CachePool cachePool;

    /**
     * Exceptions of the cached structures, keyed by cd_id values.
     */
    protected final Map<Integer,Exception> fails;

    protected boolean isRegistered = false;

    /**
     * The timestamp of cache registration.
     */
    protected long registrationTime = 0;

    protected boolean readOnlyDatabase = false;

    protected boolean indexTable = false;

    /**
     * The type of this cache.
     */
    protected CacheType cacheType;

    final JChemObserverImpl observer;
    
    /**
     * The abstract cache constructor.
     *
     * @param conh ConnectionHandler object for making connection to db
     * @param tableName - the actual alias of the cache (table name in queries)
     * @param cacheHashKey - identification string of the cache in the cache pool
     * @param logTableName the name of the log table
     * @param cacheID Identifier assigned to the cache for purging logs.
     * @param initialCapacity initial capacity of cache
     * @param cachePool where cache will be stored
     * @param timeStamp timestamp of the cache
     * @param indexTable specifies if the cache is constructed on an index table or not
     * @param jcoImpl observer used for database access
     * @throws SQLException
     */
    JChemCache(ConnectionHandler conh, String tableName, String cacheHashKey, 
                String logTableName, String cacheID,
                int initialCapacity, CachePool cachePool, String timeStamp, 
                boolean indexTable, JChemObserverImpl jcoImpl)
                throws SQLException {
        this.tableName = tableName;
        this.logTableName = logTableName;
        this.cacheID = cacheID;
        this.fails = new HashMap<Integer,Exception>();
        this.initialCapacity = initialCapacity;
        this.cachePool = cachePool;
        this.timeStamp = timeStamp;
        this.indexTable = indexTable;
        // dbProp and con are set here and replaced again on every loadCache call.
        this.dbProp = new DatabaseProperties(conh, indexTable);
        con = conh.getConnection();
        rdbms = DatabaseOptions.getDBMSType(con);
        this.cacheHashKey = cacheHashKey;
        this.observer = jcoImpl;
    }

    private void setLastSearch(long lastSearch){
        this.lastSearch=lastSearch;
    }
    public final long getLastSearch(){
        return lastSearch;
    }
    public final String getTimeStamp(){
        return timeStamp;
    }
    /**
     * The list is synchronized only for single calls such as add and remove. Iterating over it
     * needs a synchronized block on the list.
     */
    public final List<JChemSearch> getSearchers(){
      return searchers;
    }
    public final Map<Integer,Exception> getFails(){
      return fails;
    }

    public final void addSearcher(JChemSearch searcher){
        searchers.add(searcher);
    }
    public final void removeSearcher(JChemSearch searcher){
        searchers.remove(searcher);
    }
    /**
     * Loads the cache, if load succesful it returns flags of cache status. If
     * load was not succesful, then it removes the cache from cachePool;
     */
    public synchronized int loadCache(ConnectionHandler conh, boolean registerCache)
            throws SQLException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+tableName+" loading started for "+tableName);
        }
        
        observer.lockStateBeforeCacheLoad(logTableName, conh);

        int status = 0;
        con = conh.getConnection();
        setLastSearch(System.currentTimeMillis());
        // registrationTime starts at 0, so the first call always runs administration. Later calls
        // run it only after cacheAdministrationTimeout has passed since the last registration.
        // Registration happens only on a writable database with registerCache set; otherwise
        // administration runs on every call.
        boolean cacheAdministration = System.currentTimeMillis() - 
                CachePool.cacheAdministrationTimeout > registrationTime;
        if (cacheAdministration) {
            List<String> allTables = DatabaseProperties.getExistingTables(conh);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Purging tables:");
                for (String table : allTables) {
                    logger.finer(table);
                }
            }
            cachePool.purgeExpiredTables(tableName, cacheHashKey, allTables);
        }
        dbProp = new DatabaseProperties(conh, indexTable);
        readOnlyDatabase = dbProp.isDatabaseReadonly();
        if (!readOnlyDatabase && registerCache && cacheAdministration) {
            boolean permanentCache = CacheRegistrationUtil.isPermanent();
            // isRegistered stays false if any registration step throws, which forces a load on the
            // next call.
            isRegistered = false;

            CachePool.deleteExpiredCacheRegistrationsAndLogs(cacheID, conh,
                    observer);

            registrationTime = System.currentTimeMillis();
            CachePool.manageRegistration(cacheID, permanentCache,
                    registrationTime, conh, observer);
            String timestamp = 
                    (new Timestamp(System.currentTimeMillis())).toString();
            (new CacheRegistrationUtil(conh, observer))
                .updateValidityTimestamp(timestamp);
            isRegistered = true;
        }
        // Loads when the cache is unregistered, was never loaded, or has log records carrying its
        // cacheID.
        if (!isRegistered || !isValid(conh)) {
            // Lock order is this cache first, then cachePool.
            synchronized(cachePool) {
                // A pool memory limit of 0 fails the load without touching the database.
                if (cachePool.maxCacheMemory == 0) {
                    status |= STATUS_UNSUCCESFUL;
                    status |= STATUS_OUT_OF_MEMORY;
                } else {
                    status |= load(conh);
                }
                // A failed cache is removed from the pool while the pool lock is still held.
                if ((status & STATUS_UNSUCCESFUL) > 0) {
                    cachePool.cacheHash.remove(cacheHashKey);
                    logTableCacheFailure();
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+tableName+" loading finished");
        }

        observer.lockStateAfterCacheLoad(logTableName, conh);

        return status;
    }

    private int load(ConnectionHandler conh) throws SQLException {
        int status = 0;
        con = conh.getConnection();
        boolean isCommitNeeded = conh.isCommitable() && !con.getAutoCommit();
        
        boolean finerLogEnabled = logger.isLoggable(Level.FINER);
        // Incremental update happens only for a cache that is already loaded and either registered
        // or on a read-only database. A loaded cache on a read-only database is never refreshed,
        // only re-sorted. Every other case is a full reload.
        if (loaded && (isRegistered || readOnlyDatabase)) {
            if (!readOnlyDatabase) {
                status |= STATUS_UPDATED;
                IntVector updates = new IntVector();
                IntVector inserts = new IntVector();
                IntVector deletes = new IntVector();

                boolean loadByComparingIDList = false;
                boolean loadAll = false;
                // A fresh random marker tags the pending log records. Only records carrying this
                // marker are read below and deleted at the end, so records that markLogRecords did
                // not tag remain for a later load.
                String cacheMarker = CacheRegistrationUtil.generateRandomID();

                CachePool.markLogRecords(cacheID, logTableName, cacheMarker, conh, 
                        observer);

                String sql = "SELECT update_info FROM "+ logTableName
                            + " WHERE "+"cache_id"+"='"+cacheMarker+"'";
                if (finerLogEnabled) {
                    logger.finer("\nSQL for selecting marked log records:\n  "+sql);
                }
                PreparedStatement pstmt = con.prepareStatement(sql);
                try {
                    ResultSet rs = pstmt.executeQuery();
                    try {
                        while (rs.next()) {
                            String change = rs.getString(1);
                            // A null entry or "Updates" forces a full reload and stops reading.
                            // "Update:" and "Deleted:" carry one cd_id; "Insert:" carries cd_ids
                            // separated by ';'. A malformed number throws NumberFormatException.
                            if (change == null || change.equals("Updates")) {
                                loadAll = true;
                                break;
                            } else if (change.startsWith("Update:")) {
                                // 7 is the length of "Update:", the same as the length of
                                // "Insert:".
                                String num = change.substring(7);
                                updates.addElement(Integer.parseInt(num));
                            } else if (change.startsWith("Insert:")) {
                                String ids = change.substring(7);
                                String [] nums = ids.split(";");
                                for (int i=0; i<nums.length; i++){
                                    inserts.addElement(Integer.parseInt(nums[i]));
                                }
                            } else if (change.startsWith("Deleted:")) {
                                // 8 is the length of "Deleted:".
                                String num = change.substring(8);
                                deletes.addElement(Integer.parseInt(num));
                            } else if ("Inserts".equals(change) 
                                || "Deletes".equals(change)) {
                                loadByComparingIDList = true;
                            }
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    pstmt.close();
                }

                if (loadAll) {
                    if (finerLogEnabled) {
                        logger.finer("Total reload of cache "+tableName+"!");
                    }
                    status |= load((IntVector)null);
                    status |= STATUS_LOADED;
                } else {
                    if (loadByComparingIDList) {
                        if (finerLogEnabled) {
                            logger.finer("Load of cache "+tableName+" by comparing "
                                    +"ID list");
                        }
                        // Updated IDs are excluded because load(updates) below reloads them. An
                        // updated ID that is not cached yet would otherwise be appended twice.
                        IntVector idList = getMissingMarkDeleted(updates, logger);
                        status |= load(idList);
                    } else {
                        if (finerLogEnabled) {
                            logger.finer("Loading inserted structures only into "
                                    +tableName);
                        }
                        markAsInvalid(deletes);
                        status |= load(inserts);
                    }
                    // A failed partial load returns here, before updates are invalidated and
                    // before the marked log records are deleted.
                    if ((status & STATUS_UNSUCCESFUL) > 0) {
                        return status;
                    }

                    // The old entries of updated rows become -1 here. load(updates) then appends
                    // the current rows, unless the invalid share triggers a full reload instead.
                    markAsInvalid(updates);
                    // 10* the number of invalid items is greater than {itemCount}
                    if (10*invalidItems>itemCount) {
                        if (finerLogEnabled) {
                            logger.finer("Total reload of "+tableName+", number of"+
                                " invalid cache rows is greater than 10%!"+
                                "\nInvalid rows: "+invalidItems+"\nRow count: "+
                                itemCount);
                        }
                        status |= load((IntVector)null);
                        status |= STATUS_LOADED;
                    } else {
                        if (finerLogEnabled) {
                            logger.finer("Loading updated structures only in "
                                    +tableName);
                        }
                        status |= load(updates);
                    }
                }
                CachePool.deleteMarkedLogRecords(logTableName, cacheMarker, conh,
                        observer);
            }
        } else {
            ArrayList<String> al = new ArrayList<String>();
            al.add(cacheID);

            List<String> table = new ArrayList<String>(1); 
            table.add(tableName);

            CachePool.removeLogsForExpiredCaches(conh, al, table, observer);
            if (finerLogEnabled) {
                logger.finer("\nTotal loading of cache for table "+tableName);
            }
            status |= STATUS_LOADED;
            status |= load((IntVector)null);
        }
        if ((status & STATUS_UNSUCCESFUL) > 0) {
            return status;
        }
        sort();
        loaded = true;
        return status;
    }

    /**
     *
     * @param idList the id list of records to be loaded. If it is null,
     *  then all records are loaded.
     * @return transaction status: STATUS_UNSUCCESFUL,
     *  STATUS_OUT_OF_MEMORY and STATUS_LOADED.
     * @throws SQLException
     */
    private int load(IntVector idList) throws SQLException {
        int status = 0;
        initImporter();

        // null means a full load, and the cache is reset first. An empty list returns 0 without
        // any query; initImporter still runs.
        if (idList == null) {
            resetCache();
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache "+tableName+" is reset");
            }
        } else if (idList.size() == 0) {
            return status;
        }

        // HSQLDB
        if (DatabaseOptions.getDBMSType(con) == 8) {
            if (idList == null)
                return loadHSQLDB();
            else
                return loadHSQLDBList(idList);
        }

        // MySQL
        if (DatabaseOptions.getDBMSType(con) == 3 
                && idList == null) {
            String qstring = getSQLSelectionString();
            return loadMySQL(qstring);
        }

        boolean prevAutoCommit = false;
        // For this DBMS type, auto-commit is switched off for the load and switched back on
        // afterwards if it was on.
        if (rdbms == 7) {
            prevAutoCommit = con.getAutoCommit();
            if (prevAutoCommit) {
                con.setAutoCommit(false);
            }
        }
        
        boolean moreBatchToRead = false;
        int bpos = 0; // used for batching
        try {
        do {
            String qstring = getSQLSelectionString();
            if (idList != null) {
                // IDs are sent in IN lists of at most MAX_IN_CLAUSE_SIZE. For example, 2500 IDs
                // give the batches 0-999, 1000-1999 and 2000-2499.
                StringBuffer sb = new StringBuffer(" WHERE a.cd_id IN (");
                int endPos = bpos + MAX_IN_CLAUSE_SIZE;
                if (endPos > idList.size() - 1) {
                    endPos = idList.size();
                    moreBatchToRead = false;
                } else {
                    moreBatchToRead = true;
                }
                for (int x = bpos; x < endPos; x++) {
                    int cd_id = idList.get(x);
                    if (x != bpos) {
                        sb.append(',');
                    }
                    sb.append(cd_id);
                }
                sb.append(')');
                qstring = getSQLSelectionString() + sb.toString();
                bpos = endPos;
            }
            
            Statement stmt = null;
            ResultSet rs = null;
            try {
                stmt = con.createStatement();
                DatabaseOptions.setFetchSize(stmt, FETCH_SIZE, rdbms);
    
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("\nSQL for cache "+tableName+" loading in "
                            +"load() (general case): \n  "+qstring);
                }
    
                rs = stmt.executeQuery(qstring);

                while (rs.next()) {
                    if (!processResultSet(rs)) {
                        // Stops at the first row processResultSet rejects; rows read before it
                        // stay in the cache.
                        status |= STATUS_OUT_OF_MEMORY;
                        status |= STATUS_UNSUCCESFUL;
                        rs.close();
                        stmt.close();
                        return status;
                    }
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            }
            
        } while (moreBatchToRead);
        } finally {
            if (rdbms == 7 && prevAutoCommit) {
                con.setAutoCommit(true);
            }
        }

        logCacheLoad(status, "load() (general case)");

        return status;
    }

    void initImporter() {
    }

    /**
     * Loading from MySQL databases uses paging by cd_id ranges.
     *
     * @param statement SQL statement used for selection
     * @return transaction status: STATUS_UNSUCCESFUL, STATUS_OUT_OF_MEMORY
     *  and STATUS_LOADED.
     * @throws SQLException
     */
    private int loadMySQL(String statement) throws SQLException {
        int status = 0;
        int minid = -1;
        int maxid = -1;
        int current_id = 0;
        int blockSize = DB_CHUNK_SIZE;

        Statement stmt = con.createStatement();
        try {
            // On an empty table MIN and MAX are NULL, which getInt reads as 0, so a single empty
            // range starting at 0 is queried.
            ResultSet rs = stmt.executeQuery("SELECT MIN(cd_id) FROM "
                + tableName);
            try {
                if (!rs.next()) {
                    throw new SQLException("Can't get lowest cd_id");
                }
                minid = rs.getInt(1);
            } finally {
                rs.close();
            }

            rs = stmt.executeQuery("SELECT MAX(cd_id) FROM "+tableName);
            try {
                if (!rs.next()) {
                    throw new SQLException("Can't get highest cd_id");
                }
                maxid = rs.getInt(1);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }

        current_id = minid;
        statement = statement.concat(" WHERE "+TABLE_ALIAS+"."+
                "cd_id"+">=? AND "+TABLE_ALIAS+"."+"cd_id"+"<?");
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache "+tableName+" loading in "
                    +"loadMySQL(): \n  "+statement);
        }
        PreparedStatement pstmt = con.prepareStatement(statement);
        try {
            DatabaseOptions.setFetchSize(pstmt, FETCH_SIZE, rdbms);
            // Half-open ranges [current_id, current_id + 2000) cover minid..maxid. For example,
            // minid 1 and maxid 4500 give ranges starting at 1, 2001 and 4001. Gaps in cd_id only
            // produce empty ranges.
            for (; current_id <= maxid; 
                    current_id = current_id + blockSize) {
                pstmt.setInt(1, current_id);
                pstmt.setInt(2, current_id + blockSize);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (rs.next()) {
                        if (!processResultSet(rs)) {
                            status |= STATUS_OUT_OF_MEMORY;
                            status |= STATUS_UNSUCCESFUL;
                            return status;
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }

        logCacheLoad(status, "loadMySQL()");

        return status;
    }

    /**
     * Loading from HSQLDB systems uses JDBC paging.
     *
     * @return transaction status: STATUS_UNSUCCESFUL, STATUS_OUT_OF_MEMORY
     *  and STATUS_LOADED.
     * @throws SQLException
     */
    private int loadHSQLDB() throws SQLException {
        int status = 0;
        int blockSize = 1024;

        String sql = getSQLSelectionString()+" WHERE "+"cd_id"
                +">?"+" ORDER BY "+"cd_id"+" ASC";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache "+tableName+" loading in loadHSQLDB"
                    +"(): \n  "+sql);
        }
        PreparedStatement pstmt = con.prepareStatement(sql);
        try {
            DatabaseOptions.setFetchSize(pstmt, blockSize, rdbms);
            pstmt.setMaxRows(blockSize);

            boolean success;
            int maxId = 0;
            // The loop ends on a page with no rows or on the first row processResultSet rejects;
            // each page holds at most 1024 rows.
            do{
                pstmt.setInt(1, maxId);
                ResultSet rs = pstmt.executeQuery();
                success = false;
                try {
                    while (rs.next()) {
                        success = true;
                        if (!processResultSet(rs)) {
                            status |= STATUS_OUT_OF_MEMORY;
                            status |= STATUS_UNSUCCESFUL;
                            success = false;
                            break;
                        }
                        // Keyset paging: the next page starts after the cd_id of the last stored
                        // entry, so processResultSet must append each accepted row's cd_id at
                        // cd_id[itemCount - 1]. Paging starts after 0, so rows with a cd_id of 0
                        // or below are never loaded here.
                        maxId = cd_id[itemCount - 1];
                    }
                } finally {
                    rs.close();
                }
            } while (success);
        } finally {
            pstmt.close();
        }
        
        logCacheLoad(status, "loadHSQLDB()");
        
        return status;
    }

    /**
     * Loads the given records from HSQLDB systems one by one.
     *
     * @param idList the id list of records to be loaded.
     * @return transaction status: STATUS_UNSUCCESFUL, STATUS_OUT_OF_MEMORY
     *  and STATUS_LOADED.
     * @throws SQLException
     */
    private int loadHSQLDBList(IntVector idList) throws SQLException {
        int cd_id;
        int status = 0;

        String sql = getSQLSelectionString()+" WHERE "+TABLE_ALIAS+"."
                +"cd_id"+"=?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache "+tableName+" loading in loadHSQLDB"
                    +"List(): \n  "+sql);
        }
        PreparedStatement pstmt = con.prepareStatement(sql);
        try {
            for (int x = 0; x < idList.size(); x++) {
                cd_id = 0;
                cd_id = idList.get(x);
                pstmt.setInt(1, cd_id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    // IDs with no row in the table are skipped; the first rejected row stops the
                    // whole list.
                    if (rs.next()) {
                        if (!processResultSet(rs)) {
                            status |= STATUS_OUT_OF_MEMORY;
                            status |= STATUS_UNSUCCESFUL;
                            break;
                        }
                    } else {
                        rs.close();
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }

        logCacheLoad(status, "loadHSQLDBList()");

        return status;
    }

    /**
     * Invalidated entries keep their slot with cd_id -1, count toward invalidItems and lose their
     * stored exception. IDs that are not in the cache are ignored.
     */
    private void markAsInvalid(IntVector idList){
        //marks the cache entries of the given IDs as invalid; all are found before any is marked,
        //since findID needs the ids in order
        sort();
        IntVector foundIdx = new IntVector();
        for(int x=0;x<idList.size();x++){
            int idx=findID(idList.get(x));
            if (idx != -1) {
                foundIdx.addElement(idx);
            }
        }
        for(int x=0;x<foundIdx.size();x++){
            int idx=foundIdx.get(x);
            if (cd_id[idx] != -1) {
                fails.remove(cd_id[idx]);
                cd_id[idx]=-1;
                invalidItems++;
            }
        }
    }

    /** Returns the ids not present in the cache table.
     *  It also marks invalid the cache entries which have
     *  no correspondent in the cache table.
     *
     * @param exclude IDs which are not collected into the return value.
     * @return the id numbers which are in the
     *  cache table but not in {@code exclude} parameter.
     * @throws SQLException
     */
    private IntVector getMissingMarkDeleted(IntVector exclude, Logger logger)
            throws SQLException {
        // Requires cd_id[0..itemCount) sorted for findID. exclude is sorted in place, which also
        // reorders the caller's vector. Cache entries whose cd_id no longer appears in the table
        // are set to -1.
        boolean[] found;
        IntVector newList = new IntVector();
        found = new boolean[cd_id.length];
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            DatabaseOptions.setFetchSize(stmt, FETCH_SIZE, rdbms);
            exclude.sort();
            String sql = "SELECT "+"cd_id"+" FROM "+tableName;
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache "+tableName+" start marking missing and"
                    +" deleted records");
                logger.finer("\nSQL for selecting cd_ids:\n  "+sql);
            }
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                int id = rs.getInt(1);
                int idx = findID(id);
                if (idx == -1) {
                    //Insertion list
                    if (exclude.indexOfWithBinarySearch(id) == -1) {
                        newList.addElement(id);
                    }
                } else {
                    found[idx] = true;
                }
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        //Deletion list
        for (int x = 0; x < itemCount; x++) {
            if (!found[x]) {
                cd_id[x] = -1;
                invalidItems++;
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+tableName+" finished marking invalid and"
                    +" deleted records");
        }

        return newList;
    }

    /**
     * True only for a loaded cache that has no log row carrying its cacheID. Any such row means
     * pending changes.
     */
    private boolean isValid(ConnectionHandler conh) throws SQLException {
        con = conh.getConnection();

        if (!loaded) {
            return false;
        }

        boolean ret = false;

        Statement stmt = con.createStatement();

        try {
            String sql = "SELECT "+"cache_id"+" FROM "
                    +logTableName+" WHERE "+"cache_id"
                    +"='"+cacheID+"'";
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("\nSQL for checking new log records for this "
                        +"cache: \n"+sql);
            }

            ResultSet rs = stmt.executeQuery(sql);
            try {
                ret = !rs.next();
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return ret;
    }
    
    private void logCacheLoad(int status, String dbName) {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nCache "+tableName+" loading is ended in "+dbName
                    +"." +"\nCache status: "+status);
            logger.finer(itemCount + " structures loaded into cache");
            logCachedTables();
        }
    }
    
    private void logTableCacheFailure() {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nCache "+tableName+" load was unsuccesful, "
                        +"(hash key: "+cacheHashKey+") has been removed from "
                        +"cache pool.");
        }
        logCachedTables();
    }
    
    private void logCachedTables(){
        if(logger.isLoggable(Level.FINER)){
            logger.finer("\nLoaded caches:");
            Map<String, Long> cachedTables = cachePool.getCachedTables(false);
            for (Map.Entry<String, Long> element : cachedTables.entrySet()) {
                logger.finer("** Hash key: "+element.getKey()+", "
                        +"estimated size: "+element.getValue()
                );
            }
        }
    }

    /**
     * Returns the number of fingerprint columns of the cache.
     * @return the number of fp columns
     */
    public abstract int getFPColumnCount();

    /**
     * Returns the ID of the structure.
     */
    public int getID(int index) {
        return cd_id[index];
    }

    /**
     * Returns the index of the element with the given structure ID.
     * @param key ID of the structure
     * @return index of the element, -1 if not found.
     */
    public int findID(int key) {
        // Binary search over the first itemCount entries only. It requires them in ascending
        // order, which sort() restores after each load.
        int pos = Arrays.binarySearch(cd_id, 0, itemCount, key);
        return (pos>=0) ? pos : -1;
    }

    /**
     * Returns all the IDs in the cache.
     */
    public IntVector getAllIDs() {
        IntVector result = new IntVector(itemCount);
        for (int x = 0; x < itemCount; x++) {
            int id = cd_id[x];
            // Invalidated entries (-1) are skipped.
            if (id != -1)
                result.addElement(id);
        }
        return result;
    }

    /**
     * Returns all the valid indices in the cache.
     */
    public IntVector getAllIndices() {
        IntVector result = new IntVector(itemCount);
        for (int x = 0; x < itemCount; x++) {
            if (cd_id[x] != -1)
                result.add(x);
        }
        return result;
    }

    /**
     * Converts the indices to IDs in place.
     */
    public IntVector convertIndicesToID(IntVector list){
        int size=list.size();
        for(int i=0;i<size;i++){
            // Indices are not checked, so an invalidated index yields -1.
            list.set(i,cd_id[list.get(i)]);
        }
        return list;
    }

    /**
     * Converts the IDs to indices in place.
     * All of the <i>not loaded</i> IDs will be <i>removed</i> from the list.
     */
    public IntVector convertIDsToIndices(IntVector list){
        // Compacts in place and keeps the order. For example, [5, 9, 7] with 9 not loaded becomes
        // [index of 5, index of 7] with size 2.
        int j=0;
        int index=-1;
        for(int i=0;i<list.size();i++){
            index = findID(list.get(i));
            if (index != -1){
                list.set(j,index);
                j++;
            }
        }
        list.setSize(j);
        return list;
    }

    /**
     * Returns the number of structures in the cache.
     */
    public int getStructureCount(){
        return itemCount;
    }

    /** Accepts all given candidates without screening.
     */
    protected void acceptAllScreenCandidates(IntVector candidates, boolean isIndices,
                ScreenedQueueHandler sqh, boolean checkDuplicates) {
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Cache "+tableName+" screening accepts all candidates ...");
      }
      int size = candidates.size();
      for(int i=0; i<size;i++){
        int index;
        // Candidates that are invalidated or not in the cache are dropped silently.
        if ((index=getIndex(candidates.get(i),isIndices)) != -1) {
            sqh.put(cd_id[index],index, checkDuplicates);
        }
      }
      if (logger.isLoggable(Level.FINE)) {
        logger.fine("Cache "+tableName+" all candidates accepted");
      }
    }

    protected void ensureCapacity(int newCapacity) {
        if (cd_id.length < newCapacity) {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache "+tableName+" ensuring capacity for "
                        +newCapacity+" structures");
            }
            int oldSize = cd_id.length;
            // Grows by 1.5x plus 100, but at least to newCapacity + 1. With length 1000, a request
            // for 1001 gives 1600 and a request for 5000 gives 5001. An empty array grows to at
            // least 100.
            int newSize = Math.max((int)(oldSize * CAPACITY_INCREMENT_RATIO)
                                  + 100, newCapacity + 1);
            cd_id = ArrayTools.extendArray(cd_id, newSize);
        }
    }
    
    /**
     * This string is used for selecting columns for cache loading.
     * The table alias 'a' is used in the select statements.
     * @return the select start of the query
     */
    protected abstract String getSQLSelectionString();

    /**
     * Called from loadXXX methods for performing any action needed to process
     * the current row in the result set.
     * @param rs the result set from which the result row can be read
     * @return true if the reading of result set has to be continued, false
     * if it has to be stopped because of memory shortage
     * @throws SQLException
     */
    protected abstract boolean processResultSet(ResultSet rs)
            throws SQLException;

    public void putScreenedToQueue(int[] fp, int[] fp_noRing, Molecule query,
            JChemSearchOptions searchOptions, boolean isFPEquivalenceRequired,
            IntVector candidates, boolean isIndices, IntVector nonHits,
            ScreenedQueueHandler sqh)
            throws DatabaseSearchException {
        try {            
            putScreenedToQueue0(fp, fp_noRing, query, searchOptions,
                    isFPEquivalenceRequired, candidates, isIndices, sqh,
                    nonHits);
        } finally {
            // The queue handler is closed even when screening throws.
            sqh.close();
        }
    }

    public abstract IntVector getBeforeEnumScreened(int[] fp,
        int[] fp_noRing, byte[] fp_bytes, JChemSearchOptions searchOptions,
        IntVector candidates, boolean isIndices, IntVector nonHits);

    /**
     * Returns the index by the given value.
     * If {@code isIndex} is true then
     * the index is computed by bounds checking, otherwise
     * the cd_id array is searched and the index is returned, or
     * -1 is returned if the value is not found.
     */
    protected final int getIndex(int value, boolean isIndex) {
        if (isIndex) {
            // Only the upper bound is checked. An index that points to an invalidated entry
            // returns -1.
            return  itemCount > value
                    && cd_id[value] !=-1//entry is not invalidated
                    ? (value) : -1;
        } else {
            return findID(value);
        }
    }

    /**
     * Performs the screening.
     *
     * @param isIndices if true then the entries of {@code candidates} are
     *  indices, else they are IDs.
     * @throws DatabaseSearchException
     */
    protected abstract void putScreenedToQueue0(int[] fpFin, int[] fpEE,
        Molecule queryMol, JChemSearchOptions searchOptions,
        boolean isFPEquivalenceRequired, IntVector candidates,
        boolean isIndices, ScreenedQueueHandler sqh, IntVector nonHits)
        throws DatabaseSearchException;

    protected void resetCache(){
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+tableName+" reseting");
        }
        // Discards all entries, the invalid count and the stored exceptions; the array restarts at
        // initialCapacity.
        cd_id=new int[initialCapacity];
        itemCount=0;
        invalidItems=0;
        fails.clear();
    }

    public abstract void getSimilarityDescriptor(int index, int[] descriptor)
            throws UnsupportedOperationException;

    /**
     * Puts the descriptor of the cache element into the given array.
     * @param index index of the cache element, whose descriptor is wanted.
     * @param descriptor byte array receiving the descriptor.
     */
    public abstract void getSimilarityDescritporInBytes(int index, byte[] descriptor);

    public abstract byte[] getStructureStringInBytes(int index);

    public abstract ScreenHandler getScreenHandler();

    /**
     * Returns the structure string of the element at the given index.
     * @param index the index of the element
     * @return the structure string
     */
    public abstract String getStructureString(int index);

    /**
     * Returns the estimated size of the cache in bytes.
     * @return long size of the cache in bytes.
     */
    public abstract long getSize();
    /** This is a more accurate size estimation, than the estimation algorithm of
     * {@link #getSize()}.
     * @return size of the cache in bytes.
     */
    public long getInstrumentedSize(){        
            SizeInfoFactory sf    = new SizeInfoFactory();
            ObjectSizeInfo  osi   = sf.getBestImplementationUCanget();
            return osi.deepSizeOf(this);        
    }
    
    /**
     * Sorts the entire cache by cd_id.
     */
    private void sort(){
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache "+tableName+" sorting structures by cd_id");
        }
        // After sorting, invalidated entries (-1) come before all valid IDs.
        sort1(0, itemCount);
    }

    /*
     * Quicksort of the cache entries according to cd_id; entries are
     * moved by swap().
     */
    private void sort1(int off, int len) {
        // Insertion sort on smallest arrays
        if (len < 7) {
            // Insertion sort is used for fewer than 7 entries.
            for (int i=off; i<len+off; i++)
                for (int j=i; j>off && compare(j-1,j); j--)
                    swap(j, j-1);
            return;
        }

        // Choose a partition element, v
        int m = off + len/2;       // Small arrays, middle element

        // Exactly 7 entries use the middle element as pivot. From 8 to 40 entries the pivot is the
        // median of the first, middle and last. Above 40 it is a median of three medians sampled
        // len/8 apart.
        if (len > 7) {
            int l = off;
            int n = off + len - 1;
            if (len > 40) {        // Big arrays, pseudomedian of 9
                int s = len/8;
                l = med3(l, l+s, l+2*s);
                m = med3(m-s,   m,   m+s);
                n = med3(n-2*s, n-s, n);
            }
            m = med3(l, m, n); // Mid-size, med of 3
        }

        // Three-way partition: entries equal to v are first gathered at both ends and then moved
        // to the middle. Runs of equal cd_ids, such as many -1 entries, are therefore not recursed
        // into.
        int v = cd_id[m];
        // Establish Invariant: v* (<v)* (>v)* v*
        int a = off, b = a, c = off + len - 1, d = c;
        while(true) {
            while (b <= c && cd_id[b]<=v) {
                if (cd_id[b] == v)
                    swap(a++, b);
                b++;
            }
            while (c >= b && cd_id[c]>=v) {
                if (cd_id[c] == v)
                    swap(c, d--);
                c--;
            }
            if (b > c)
                break;
            swap(b++, c--);
        }

        // Swap partition elements back to middle
        int s, n = off + len;
        s = Math.min(a-off, b-a  );  vecswap(off, b-s, s);
        s = Math.min(d-c,   n-d-1);  vecswap(b,   n-s, s);

        // Recursively sort non-partition-elements
        if ((s = b-a) > 1){
            sort1(off, s);
        }
        if ((s = d-c) > 1){
            sort1(n-s, s);
        }
    }

    /**
     * Compares the cd_id values at the two indices.
     * @param i1 index of the first entry
     * @param i2 index of the second entry
     * @return true if the first cd_id is greater than the second
     */
    private boolean compare(int i1, int i2){
        return  cd_id[i1] > cd_id[i2];
    }

    private int med3(int a, int b, int c) {
        int av = cd_id[a];
        int bv = cd_id[b];
        int cv = cd_id[c];
        // Returns the index, not the value, of the median of the three entries.
        return (av < bv ?
                (bv < cv ? b : av < cv ? c : a) :
                (bv > cv ? b : av > cv ? c : a));
    }

    private void vecswap(int a, int b, int n) {
        int aa = a;
        int bb = b;
        for (int i=0; i<n; i++, aa++, bb++)
            swap(aa, bb);
    }

    /** Swaps the elements.
     */
    protected void swap(int i1, int i2){
        // Every move made while sorting goes through swap. A subclass that keeps per-entry data by
        // index must override it and move that data together with cd_id.
        int tmp=cd_id[i1];
        cd_id[i1]=cd_id[i2];
        cd_id[i2]=tmp;
    }

}
