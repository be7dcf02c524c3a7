package beldetia.jchem.db;

import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.license.Licensable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.FloatIntQuickSort;
import beldetia.util.Misc;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.driver.OracleConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches structures in a JChem database table.
 */
public class JChemSearch extends ErrorHandler
        implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");
    private static final Log log = LogFactory.getLog(JChemSearch.class);

    /**
     * Cache instance for the whole class.
     */
    private static CachePool cachePool = new CachePool();
    private boolean querySetAsFingerprint;

    int order = 2;
    boolean emptyQuery = true;

    JChemCache sCache = null;
    ScreenedHandler screenedHandler;

    int hits = 0;
    int currentId = -1;

    String message = "";
    boolean maxResultCountReached = false;
    boolean maxTimeReached = false;

    /**
     * Written by the search thread and read from monitoring threads.
     */
    volatile boolean stopped = true;
    volatile boolean stopRequested = false;

    IntVector resultVector = null;
    IntVector finalResultVector = null;
    FloatVector dissimVector = null;

    IntVector beforeEnumScreenedVector;
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();
    long startTime = 0l;
    StringBuilder infoToErrBuf = new StringBuilder();
    String queryCxsmarts = "";
    Monitor screenMonitor = new Monitor();

    int screenedCount = 0;
    long searchTime = 0;
    long cachingTime = 0;
    long firstHitTime = 0;
    long filterQueryTime = 0;
    boolean cacheLoaded = false;
    boolean cacheUpdated = false;

    private Connection con;
    private SearchThread searchThread;
    private boolean connectionInitialized = false;
    private boolean queryInitialized = false;
    private boolean filterInitialized = false;
    private boolean chemTermFilterInitialized = false;
    private boolean chemTermColumnsInitialized = false;

    private IntVector filterVector = null;

    private boolean orderByFilter = false;

    /**
     * Working copy used during a search. publicSearchOptions holds the values set for the next
     * search.
     */
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions(2);

    private int rdbms;

    private IntVector nonHits = null;
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 0;
    private int timeout = 0;
    private volatile long lastCheck = 0;

    private IntVector allDissimID = null;
    private FloatVector allDissimDissim = null;

    private int threadsCount = 16;

    private ABASThread[] thread;
    private int threadPriority;

    private boolean isEnumeratedSearch;
    private int enumCount;

    private int runMode;

    int[] results;
    float[] dissimilarityResults;

    private String structureTable;
    private boolean markushTable;
    private int[] filterIDList;
    private int[] origFilterIdList;
    private int[] filterIDNotList;

    private String resultTable;
    private int resultTableMode;
    private boolean infoToStdError;
    private ConnectionHandler connectionHandler;
    private boolean standardizationDisabled;
    Integer preCalculatedHashCode;
    Molecule preCalculatedGenericTautomer;
    byte[] preCalculatedSmiles;
    boolean preCalculatedSmilesSet;

    /**
     * Runs the search off the caller's thread. On failure it records the exception and marks the
     * search stopped. The finally block stops the progressive queue on every exit, after setError
     * when there was one.
     */
    private class SearchThread extends Thread {

        public void run() {
            try {
                search();
            } catch (Throwable t) {
                if (log.isErrorEnabled()) {
                    log.error(t);
                }
                exception = t;
                setProgressMessage("An error occured during query.");
                stopped = true;
                progressiveReturnArray.setError(t);
                return;
            } finally {
                progressiveReturnArray.stop();
            }
        }
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * The connection is taken once here. Clearing connectionInitialized makes the next search set
     * up against the new connection.
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
        con = connectionHandler.getConnection();
        connectionInitialized = false;
    }

    public Connection getConnection() {
        return connectionHandler.getConnection();
    }

    public int getRunMode() {
        return runMode;
    }

    /**
     * Set the running mode of the search. The valid values can be found in <code>SearchConstans</code>
     *
     * @param runMode running mode of the search
     */
    public void setRunMode(int runMode) {
        if (this.runMode != runMode) {
            this.runMode = runMode;
        }
    }

    /**
     * Set search options.
     *
     * @param options search options with <b>ALL</b> properties set.
     * @see JChemSearchOptions
     */
    public void setSearchOptions(JChemSearchOptions options) {
        // publicSearchOptions gets a new instance filled by clonecopy. The working searchOptions
        // pick it up only when the next search starts.
        this.publicSearchOptions = new JChemSearchOptions(2);
        options.clonecopy(publicSearchOptions);
    }

    /**
     * Gets the search options.
     * In order to set the options you should use {@link #setSearchOptions(JChemSearchOptions)}
     *
     * @return the search option.
     */
    public JChemSearchOptions getSearchOptions() {
        // This is the live object read at the start of each search, so changes to it take effect
        // in the next search.
        return publicSearchOptions;
    }

    /**
     * Gets the order of the results.
     *
     * @return the order value
     */
    public int getOrder() {
        return order;
    }

    /**
     * Sets the order of the results: 0 leaves them unsorted, 3 orders them as the filter id list,
     * 2 orders similarity hits by dissimilarity, other cases order by id.
     *
     * @param order the order value
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Gets the table name where the search results will be stored.
     *
     * @return table name
     */
    public String getResultTable() {
        return resultTable;
    }

    /**
     * Sets the table name where the search results will be stored. Default null.
     */
    public void setResultTable(String resultTable) {
        this.resultTable = resultTable;
    }

    /**
     * Gets the result table mode.
     *
     * @return result table mode
     */
    public int getResultTableMode() {
        return resultTableMode;
    }

    /**
     * Sets how the result table is written. With 0 no result table is written;
     * with 1 an existing table is dropped and recreated; otherwise the results
     * are added to the existing table. A missing table is created.
     *
     * @param resultTableMode result table mode
     */
    public void setResultTableMode(int resultTableMode) {
        this.resultTableMode = resultTableMode;
    }

    /**
     * Sets the maximum memory used as structure cache in megabytes.
     *
     * @param maxCacheSize in MB
     */
    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    /**
     * Sets the minimum non-cached memory.
     * @param minNonCachedMemory in MB
     */
    public void setMinNonCachedMemory(int minNonCachedMemory) {
        if (log.isDebugEnabled()) {
            log.debug("minNonCachedMemory set to "+minNonCachedMemory);
        }
        this.minNonCachedMemory = minNonCachedMemory;
    }

    /**
     * Sets the time when the cache should be refreshed.
     *
     * @param cacheExpirationTime in hours.
     */
    public void setCacheExpirationTime(double cacheExpirationTime) {
        this.cacheExpirationTime = cacheExpirationTime;
    }

    /**
     * Sets the number of processing threads used in this search. Values less than 1
     * mean that the number of available processors is used.
     *
     * @param threadNum number of processing threads used.
     */
    public void setNumberOfProcessingThreads(int threadNum) {
        // Values below 1 use the processor count, or 16 when that call is unavailable. A result of
        // 1 is raised to 2. Clearing thread makes the thread array be built again for the new
        // count.
        if (threadNum > 0) {
            threadsCount = threadNum;
        } else {
            try {
                threadsCount = Runtime.getRuntime().availableProcessors();
            } catch (NoSuchMethodError e) {
                threadsCount = 16;
            }
        }
        if (threadsCount == 1) {
            threadsCount = 2;
        }
        thread = null;
    }

    public int getNumberOfProcessingThreads() {
        return threadsCount;
    }

    /**
     * Sets the priority of threads used in the search.
     *
     * @param threadPriority Value between 1 and 10.
     */
    public void setThreadPriority(int threadPriority) {
        // Thread.MIN_PRIORITY is 1 and Thread.MAX_PRIORITY is 10. The value is applied to the
        // search thread.
        if (threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("Priority out of range : " + threadPriority);
        }
        this.threadPriority = threadPriority;
    }

    public int getResult(int index) {
        // Returns -1 when there are no results, while an index out of range still throws.
        return results == null ? -1 : results[index];
    }

    /**
     * Same as <code>getResult(i)</code> for i = 0, ..., <code>getResultCount()</code> - 1
     */
    public int[] getResults() {
        return results;
    }

    /**
     * Clear the previously found results.
     */
    public void cleanResults() {
        finalResultVector = resultVector = null;
        results = null;
    }

    public float getDissimilarity(int index) {
        // dissimilarityResults is null unless the search type is 3.
        return dissimilarityResults[index];
    }

    /**
     * Same as <code>getDissimilarity(i)</code> for i = 0, ... , <code>getResultCount()</code> - 1
     */
    public float[] getDissimilarity() {
        return dissimilarityResults;
    }


    /**
     * Returns the last progress message.
     *
     * @return description of progress
     */
    public String getProgressMessage() {
        return message;
    }

    /**
     * Returns the id of the molecule currently under search.
     */
    public int getCurrentId() {
        return currentId;
    }

    public boolean isMaxResultCountReached() {
        return maxResultCountReached;
    }

    /**
     * Returns true if computation stopped because of timeout and not all matching structures have been processed.
     */
    public boolean isMaxTimeReached() {
        return maxTimeReached;
    }

    /**
     * Returns the number of hits.
     */
    public int getResultCount() {
        return hits;
    }

    /**
     * Set the timeout value in sec.
     * @param timeout in seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Get the timeout setting in sec.
     * @return timeout in seconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Every poll records its time in lastCheck, which search1 also sets at start.
     */
    public boolean isRunning() {
        lastCheck = System.currentTimeMillis();
        return !stopped;
    }

    /**
     * Controls the running of the search.
     * <p>This method may be used for stopping the search
     * in the middle of the process, by setting it false. It may be issued from a
     * monitoring thread.
     * <p>The other supported action is (re)running the search by setting
     * it true.
     *
     * @param running if true runs the search, if false stops
     */
    public void setRunning(boolean running) throws SQLException, MolFormatException, IOException,
                                                   DatabaseSearchException, PropertyNotSetException {
        // Stopping only raises stopRequested, and only when a background thread was started. A
        // synchronous search cannot be stopped this way.
        if (!running && isRunning()) {
            exception = null;
            if (searchThread != null) {
                stopRequested = true;
            }
        } else if (running && !isRunning()) {
            // stopped is cleared before the thread starts, so isRunning is true as soon as this
            // returns.
            stopped = false;
            stopRequested = false;
            exception = null;
            if (connectionHandler == null) {
                throw new DatabaseSearchException("Connection is not set properly");
            }
            if (log.isDebugEnabled()) {
                log.debug("\n=======================Search Options======================\n"+
                        searchOptions+
                        "\n=================Connection handler Properties=============\n" +connectionHandler);
            }
            // Run mode 0 searches on the caller's thread and blocks. Mode 2 also starts the
            // progressive queue before the thread. Other modes run in the background without it.
            if (runMode == 0) {
                search();
            } else {
                if (runMode == 2) {
                    progressiveReturnArray.start();
                }
                searchThread = new SearchThread();
                searchThread.setPriority(threadPriority);
                searchThread.start();
            }
        }
    }

    /**
     * Runs the search.
     */
    public void run() throws SQLException, MolFormatException, IOException, DatabaseSearchException,
                             PropertyNotSetException {
        setRunning(true);
    }

    /**
     * Clears all structure caches held in memory.
     * Later searches load them again when needed.
     */
    public static void clearCache() {
        cachePool.clear();
    }

    public int getScreenedCount() {
        return getScreenedCountTotal();
    }

    public int getScreenedCountUnique() {
        return screenedHandler.getUniqueScreenedCount();
    }

    public int getScreenedCountTotal() {
        return screenedHandler.getTotalScreenedCount();
    }

    /**
     * Returns the ids of the unique screened structures.
     */
    public int[] getScreenedResults() {
        return screenedHandler.getUniqueScreened().toArray();
    }

    public long getScreeningTime() {
        return screenMonitor.getTotalTime();
    }

    public long getFirstHitTime() {
        return firstHitTime;
    }


    void setStandardizationDisabled(boolean newValue) {
        standardizationDisabled = newValue;
    }

    void setPreCalculatedHashCode(int hashCode) {
        preCalculatedHashCode = hashCode;
    }

    void setPreCalculatedGenericTautomer(Molecule m) {
        preCalculatedGenericTautomer = m;
    }

    void setPreCalculatedSmiles(String smi) {
        try {
            // preCalculatedSmilesSet is true even for null, so "set to null" differs from "not
            // set".
            preCalculatedSmiles = smi != null ? smi.getBytes("ASCII") : null;
        } catch (UnsupportedEncodingException e) { // should never happen
            assert false;
        }
        preCalculatedSmilesSet = true;
    }

    /**
     * Returns the time of the search in milliseconds.
     *
     * @return time is ms
     */
    public long getSearchTime() {
        // While running it returns the elapsed time. Afterwards it returns the stored time, which
        // excludes caching.
        if (stopped) {
            return searchTime;
        } else {
            return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Returns the time of the caching in milliseconds.
     *
     * @return time is ms
     */
    public long getCacheLoadTime() throws IllegalStateException {
        // Throws IllegalStateException when the cache key cannot be computed or the pool holds no
        // cache for it.
        String cacheHashKey = null;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            return cachingTime;
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    /**
     * Returns an estimate of the current size of the cache in megabytes without
     * calculating the deep size of the cache.
     *
     * @return size in megabytes.
     * @see #getCacheSize()
     */
    public double getCacheSizeEstimate() throws IllegalStateException {
        String cacheHashKey = null;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        if (cache != null) {
            return toMB(cache.getSize());
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    /**
     * Returns the deep size of the current cache in megabytes.
     *
     * @return size in megabytes.
     */
    public double getCacheSize() throws IllegalStateException {
        String cacheHashKey = null;
        try {
            cacheHashKey = getCacheHashKey();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cache was not loaded yet");
        }
        JChemCache cache = cachePool.getCache(cacheHashKey);
        // Measures the full object graph, so it is slower than getCacheSizeEstimate.
        SizeInfoFactory sf = new SizeInfoFactory();
        ObjectSizeInfo osi = sf.getBestImplementationUCanget();
        if (cache != null) {
            return toMB(osi.deepSizeOf(cache));
        } else {
            throw new IllegalStateException("Cache was not loaded yet");
        }
    }

    /**
     * Returns true if target is Markush.
     */
    public boolean isTargetMarkush() {
        return markushTable;
    }

    /**
     * Returns the number of different enumerations.
     */
    public int getEnumerationCount() {
        // Never less than 1.
        return enumCount > 0 ? enumCount : 1;
    }

    /**
     * Compares the pending public options with the ones used by the last search and clears only
     * the init flags whose inputs changed, so unchanged query, filter and connection setup is
     * reused. The copy at the end must stay last, because the comparisons read the old values.
     */
    private void initSearchOptions() {
        if(!Misc.isEqual(publicSearchOptions.getFilterQuery(), searchOptions.getFilterQuery())) {
            filterInitialized = false;
        }
        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilter(), searchOptions.getChemTermsFilter())) {
            chemTermFilterInitialized = false;
            chemTermColumnsInitialized = false;
        }
        if (!Misc.isEqual(publicSearchOptions.getChemTermsFilterConfig(), searchOptions.getChemTermsFilterConfig())) {
            chemTermFilterInitialized = false;
        }
        // Checked before the copy, so a rejected fingerprint query leaves searchOptions as they
        // were.
        if(querySetAsFingerprint) {
            if(publicSearchOptions.getSearchType() != 3) {
                throw new IllegalArgumentException("With the query is set as fingerprint, only similarity search is accepted");
            }
        }
        if (publicSearchOptions.getSearchType() != searchOptions.getSearchType()) {
            connectionInitialized = false;
            // A query given as a fingerprint stays initialized after a search type change, since
            // it is not read from a structure again.
            queryInitialized = querySetAsFingerprint;
            chemTermFilterInitialized = false;
        }
        if(publicSearchOptions.getTautomerSearch() != searchOptions.getTautomerSearch()) {
            queryInitialized = false;
        }
        publicSearchOptions.clonecopy(searchOptions);
    }

    /**
     * Per-run state is reset before any work, and stopped is set again in finally even when the
     * search throws.
     */
    private void search() throws SQLException, MolFormatException, IOException, DatabaseSearchException,
                                 PropertyNotSetException {
        initSearchOptions();
        stopRequested = false;
        stopped = false;
        startTime = System.currentTimeMillis();
        screenMonitor.reset();
        cachingTime = firstHitTime = filterQueryTime = 0l;
        screenedCount = 0;
        hits = 0;
        results = null;
        dissimilarityResults = null;
        maxResultCountReached = maxTimeReached = false;
        try {
            if (! queryInitialized) {
                readQuery();
            }
            search1();
            // The result table is written only after search1 returned normally.
            if (resultTableMode != 0) {
                generateResultTable();
            }
        } finally {
            stopped = true;
        }
    }

    /**
     * Generates the result table, and inserts data with the calculated results
     */
    void generateResultTable() throws SQLException {
        // Mode 1 drops and recreates an existing table. Other non-zero modes append to it. A
        // missing table is always created.
        boolean exists = existsResultTable();
        if (exists) {
            if (resultTableMode == 1) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }

        // Similarity gives "INSERT INTO t (cd_id, similarity ) VALUES (?,?)". Other types give
        // "INSERT INTO t (cd_id) VALUES (?)".
        String sql = "INSERT INTO " + resultTable + " (" + "cd_id"
                     + (searchOptions.getSearchType() == 3 ? ", similarity " : "")
                     + ") VALUES (?" + (searchOptions.getSearchType() == 3 ? ",?" : "") + ")";
        boolean prevAutoCommit = con.getAutoCommit();
        try {
            // When auto-commit was on, it is switched off so all rows go in one transaction and
            // switched back on afterwards. If it was already off, committing is left to the
            // caller. This is skipped for rdbms 7.
            if (prevAutoCommit && rdbms != 7) {
                con.setAutoCommit(false);
            }
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                for (int i = 0; i < getResultCount(); ++i) {
                    pstmt.setInt(1, results[i]);
                    if (searchOptions.getSearchType() == 3) {
                        pstmt.setFloat(2, dissimilarityResults[i]);
                    }
                    pstmt.executeUpdate();
                }
                if (prevAutoCommit && rdbms != 7) {
                    con.commit();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            if (prevAutoCommit && rdbms != 7) {
                con.setAutoCommit(true);
            }
        }
    }

    private void createResultTable() throws SQLException {
        TypeConverter tc = new TypeConverter(con);
        String sql = "CREATE ";
        if (rdbms == 8) {
            sql += "CACHED ";
        }
        sql += " TABLE " + resultTable + " ("
               + "cd_id" + " "
               + tc.getLocalTypeByCode(4)
               + " NOT NULL PRIMARY KEY";
        if (searchOptions.getSearchType() == 3) {
            sql += ", similarity " + tc.getLocalTypeByCode(6)
                   + " NOT NULL";
        }
        sql += ")";

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        // Similarity result tables get an index on (similarity, cd_id).
        if (searchOptions.getSearchType() == 3) {
            sql = "CREATE INDEX " + resultTable + "_fp ON " + resultTable + " (" +
                  "similarity, " + "cd_id" + ")";
            stmt = con.createStatement();
            try {
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * Search.
     */
    private void search1() throws SQLException, MolFormatException, IOException, DatabaseSearchException,
                                  PropertyNotSetException {
        init();	//Initializes the objects needed for the actual search.
        checkLicense();
        lastCheck = System.currentTimeMillis();
        cacheLoaded = cacheUpdated = false;

        // The cast fails with NoClassDefFoundError when the Oracle driver is not on the classpath,
        // and with an exception for other connection types. Both are ignored, so other databases
        // work unchanged.
        try { //Default Oracle row prefetch.
            ((OracleConnection)con).setDefaultRowPrefetch(100);
        } catch (NoClassDefFoundError e) {
            // Oracle is not in classpath
        } catch (Exception e2) {
            // ignored
        }
//Diagnostic message:
        int searchType = searchOptions.getSearchType();
        if (infoToStdError||infoLogger.isLoggable(Level.FINE)||log.isDebugEnabled()) {
            infoToErrBuf.append("\n").append(new Date()).append("\n");
            String searchTypeName = (searchOptions.getSearchType() == 3)&&(searchOptions.getDescriptorName()!=null)?"MD ":"";
            searchTypeName += SEARCH_MODE_NAMES[searchType];
            infoToErrBuf.append("Search mode: ").append(searchTypeName).append("\n");
            infoToErrBuf.append("Structure table: ").append(structureTable)
                    .append(("" != null)&&(!"".equals(""))?"  Filter table: ":"").append("\n");
            if(queryCxsmarts != null && queryCxsmarts.length() > 0) {
                infoToErrBuf.append("Query: ").append(queryCxsmarts).append("\n");
            }
        }
//diagnostic end
        screenedHandler = new ScreenedHandler();
        hits = 0;
        exception = null;
        stopped = false;

        // An empty query with search type 5 ends with zero results, before any cache is loaded.
        if (emptyQuery && searchOptions.getSearchType() == 5) {
            results = new int[0];
            searchTime = System.currentTimeMillis() - startTime;
            screenMonitor.reset();
            printSearchInfo();
            return;
        }

        int maxResultCount = searchOptions.getMaxResultCount();
        // A maxResultCount of 0 means no limit, and 10000 is then only the starting capacity. With
        // a limit of 500, the vectors start at 500.
        int predictedSize = maxResultCount == 0 ? 10000 : maxResultCount;
        finalResultVector = new IntVector(predictedSize);
        dissimVector = searchOptions.getSearchType() == 3 ? new FloatVector(predictedSize)
                                                          : null;
        if(searchOptions.getSearchType() == 3) {
            allDissimID = new IntVector(predictedSize);
            allDissimDissim = new FloatVector(predictedSize);
        }

        IntVector allIDs = null; // IDs, will be used only if returnsNonHits option is true.

        if (emptyQuery) {
            setProgressMessage("Collecting id numbers.");
        } else {
            setProgressMessage("Collecting fingerprints.");
        }

        try {
            loadCache();
            // Structure loading failures held by the cache are reported only when this run loaded
            // or updated the cache. Any exception from the handler is wrapped in a
            // DatabaseSearchException.
            if(cacheLoaded||(cacheUpdated)) {
                try {
                    if(sCache!=null && sCache.getFails() != null) {
                        for (Map.Entry<Integer, Exception> entry : sCache.getFails().entrySet()) {
                            handleStructureLoadingError(entry.getKey(), entry.getValue());
                        }
                    }
                } catch (Exception exx) {
                    throw new DatabaseSearchException(exx);
                }
            }
            checkTimeout();
            // Registered here and always removed in the finally block below, which also drops the
            // reference.
            if (sCache != null) {
                sCache.addSearcher(this);
            }

            // get results
            if(searchOptions.getSearchType() == 3 && searchOptions.getDescriptorName() != null) {
                initQuery();
                screenMD();
                if(searchOptions.getSearchType()==3) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0,hits-1);
                }
                hits = finalResultVector.size();
            } else {
                // Candidate ids for non-hits are the filter query result when there is one,
                // otherwise all ids. Both are then restricted by the include and exclude id lists.
                if(searchOptions.isReturnsNonHits()) {
                    if((searchOptions.getFilterQuery()!= null)&&(searchOptions.getFilterQuery().length()>0)) {
                        allIDs = filterVector;
                    } else {
                        allIDs = getAllIDs();
                    }
                    if(filterIDList!=null|| filterIDNotList!=null) {
                        allIDs = filterScreened(allIDs, filterIDList, filterIDNotList);
                    }
                }
                beforeEnumScreenedVector = null;
                nonHits = null;
                if(! isEnumeratedSearch) {
                    searchCore();
                    // The dissimilarity sort is skipped when non-hits are returned, because those
                    // hits are replaced below.
                    if(searchOptions.getSearchType() == 3 && (!searchOptions.isReturnsNonHits())) {
                        FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, resultVector.elementData);
                        fqs.qsort(0,hits-1);
                    }
                    finalResultVector = resultVector;
                } else {
                    enumeratedSearch();
                }

                retrieveFinalizedIDs(finalResultVector);
            }
            checkTimeout();
            boolean idOrdered = false;

            // non-hits: keep the ids that are not among the hits
            if(searchOptions.isReturnsNonHits()) {
                // The hits are sorted so that the binary search below is valid. idOrdered lets the
                // later id sort be skipped.
                finalResultVector.sort();
                idOrdered = true;
                IntVector tempResultVector = new IntVector();
                
                // For similarity the candidates come from allDissimID. dissimVector is rebuilt so
                // each dissimilarity stays at the same index as its id.
                if(searchType == 3){
                	allIDs = allDissimID;
                	dissimVector = new FloatVector();
                }
                for (int x=0; x<allIDs.size(); x++) {
                	int id = allIDs.get(x);
                    if (finalResultVector.indexOfWithBinarySearch(id) == -1) {
                        tempResultVector.addElement(id);
                        if(searchType == 3){
                        	float dissim = allDissimDissim.elementAt(x);
                        	dissimVector.addElement(dissim);
                        }
                        // Non-similarity non-hits stop as soon as the limit is reached. Similarity
                        // non-hits are all collected and trimmed below, after sorting.
                        if (maxResultCount != 0 && searchType != 3 && tempResultVector.size() >= maxResultCount) {
                            maxResultCountReached = true;
                            break;
                        }
                    }
                }

                finalResultVector = tempResultVector;
                hits = finalResultVector.size();
            }
            checkTimeout();

            // Order 0, order 3 and filter order skip this sort. Order 2 sorts similarity results
            // by dissimilarity. Every other case sorts by id, unless the non-hit step already did.
            if (! ((order == 0) || (order == 3) || orderByFilter) ) {
                if ((order == 2) && (searchType == 3)) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0,hits-1);
                } else if (! idOrdered) {
                    finalResultVector.sort();
                }
            }

            // With dissimilarities present, the results are reordered by a method that keeps ids
            // and dissimilarities paired.
            if (orderByFilter) {
                if (dissimilarityResults == null) {
                    finalResultVector = filterScreened(finalResultVector, filterVector);
                } else {
                    sortResultsToFilterWithDissim();
                }
            } else if (order == 3) {
                finalResultVector = sortResultsWithFilterCdIds(finalResultVector, origFilterIdList);
                hits = finalResultVector.size();
            }

            // Trimming happens after ordering, so the first entries in the final order are kept.
            // For example, with 1200 hits and maxResultCount 1000, the first 1000 after sorting
            // remain. For similarity the dissimilarities are trimmed too, keeping both arrays
            // aligned.
            if ((maxResultCount != 0) && (hits >= maxResultCount)) {
                maxResultCountReached = true;
            }
            if (maxResultCountReached) {
                finalResultVector.setSize(maxResultCount);
                if(searchType == 3){
                	dissimVector.setSize(maxResultCount);
                }
                hits = finalResultVector.size();
            }
            results = finalResultVector.toArray();
            dissimilarityResults = dissimVector == null ? null
                                                        : dissimVector.toArray();
        } finally {
            // Caching time is excluded. For similarity, the screening monitor reports this same
            // search time.
            searchTime = System.currentTimeMillis() - startTime - cachingTime;
            if (searchType == 3) {
                screenMonitor.setTotalTime(searchTime);
            }
            printSearchInfo();
            if (sCache != null) {
                sCache.removeSearcher(this);
            }
            sCache = null;
            setProgressMessage("Searching finished.");
        }
    }

}
