package beldetia.jchem.db;

import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;
import beldetia.common.util.IntVector;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.SearchEnumerator;
import beldetia.formats.MolFormatException;
import beldetia.license.Licensable;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");
    private final JChemObserverImpl jchemObserverImpl;

    private static final Log log = LogFactory.getLog(JChemSearch.class);

    /** Master event counter to throttle the number of searches */
    static EventCounter eventCounter = null;

    /** The highest number of searches per counting period seen so far */
    static int peakSearchNum = 0;

    /** Cache pool for all JChemCache objects */
    private static CachePool cachePool = new CachePool();

    CombinedFingerprint cofp = null;
    int numberOfBits;
    int numberOfOnes;
    int numberOfEdges;
    int fpCount;
    int cfpCount;
    int structuralFPCount;
    boolean emptyQuery = true;
    boolean reactionTable = false;
    ReactionFingerprint reactionFingerprint = null;
    boolean existsBitwiseAND = true;
    boolean existsBitwiseANDOperator = true;
    String nameOfBitwiseANDFunction = null;

    boolean isSimilarityCheckingFromCache;

    JChemCache sCache = null;
    ScreenedHandler screenedHandler;

    int hits = 0;
    String message = "";
    IntVector resultVector = null;
    IntVector screenedVector;

    boolean searchUsingOriginalTarget = false;
    StringBuilder infoToErrBuf = new StringBuilder();
    Monitor screenMonitor = new Monitor();

    long searchTime = 0;
    long cachingTime = 0;
    long filterQueryTime = 0;

    boolean cacheLoaded = false;
    boolean cacheUpdated = false;

    private Connection con;

    private boolean tableInitialized = false;
    private boolean connectionInitialized = false;
    private boolean filterInitialized = false;
    private FormulaSearch formulaSearch = null;
    private IntVector filterVector = null;
    private boolean orderByFilter = false;

    private DatabaseProperties dbProp = null;
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private String whereClause = null;
    private int rdbms;
    private boolean cartridgeMode = false;
    private String cacheError;
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 0;
    //Property table's timestamp; it is compared with the cache's timestamp
    //to decide whether a cached table is still valid
    private String timeStamp = null;
    /**
     * This count is also passed when building standardizers for the table.
     */
    private int threadsCount = 16;

    private Standardizer[] standardizer;
    private boolean isEnumeratedSearch;
    private int enumeratedFeatures;
    private boolean everyTargetIsHit;
    private boolean noScreenReturnAll;
    private boolean absStereoMode;
    private Molecule queryMol;
    private Molecule originalQuery;
    private String structureTable;
    private int tableType;
    private boolean tautomerDuplicateSearch;
    private boolean tautomerDupSearchUsesOrigQuery;
    private boolean tautomerDuplicateSearchTable;
    private boolean genericTautomerProtectsChirality;
    private boolean switchOffAllProtectionsForTDF;
    private boolean markushTable;
    private String resultTable;
    private boolean infoToStdError;
    private ConnectionHandler connectionHandler;

    /**
     * This method runs the search process
     */
    private void searchCore() throws SQLException, DatabaseSearchException, IOException {

        initQuery();
        getCandidates();

        resultVector = new IntVector();

        int searchType = searchOptions.getSearchType();
        // The screened candidates are the final result only when neither a ChemTerms filter nor a
        // formula search is set. Otherwise they still go through the full search below.
        if (noScreenReturnAll || isSimilarityCheckingFromCache) {
            if (searchOptions.getChemTermsFilter() == null && formulaSearch == null) {
                hits = screenedVector.size();
                resultVector = screenedVector;
                return;
            }
        }

        if (searchType == 3) {
            setProgressMessage("Similarity search.");
        } else {
            setProgressMessage("Comprehensive  search.");
        }

        IntVector noSmiles = new IntVector(1000);
        // Ids the cache cannot decide are collected in noSmiles rather than failing the search.
        // Tautomer duplicate search sets searchUsingOriginalTarget, so it always goes to the
        // database.
        if (sCache != null && !searchUsingOriginalTarget) {
            searchInCache(noSmiles);
        } else {
            searchInDB(screenedVector, noSmiles, searchUsingOriginalTarget);
        }

        //Targets that could not be handled from the cache are searched again
        //in the database using the original targets
        if (noSmiles.size() > 0) {
            // The flag is cleared before the fallback pass and is not restored afterwards.
            isSimilarityCheckingFromCache = false;
            // A null collector means this second pass has no further fallback.
            searchInDB(noSmiles, null, true);
        }
    }

    private void printSearchInfo() {
        // When no output sink is active, the statistics, including the costly instrumented size
        // walk, are not computed.
        if (!(infoToStdError || infoLogger.isLoggable(Level.FINE)
                || log.isDebugEnabled())) {
            return;
        }
        infoToErrBuf.append("Total screened: ").append(
                screenedHandler.getTotalScreenedCount()).append("\n");
        infoToErrBuf.append("Unique screened: ").
                append(screenedHandler.getUniqueScreenedCount()).append("\n");
        infoToErrBuf.append("Hits: ").append(hits).append("\n");
        // The cache section is printed only when a cache exists and it was either updated or
        // loaded with a measured time.
        if (((cachingTime != 0 && cacheLoaded) || cacheUpdated) &&
                (sCache != null)) {
            if (cacheUpdated && cacheLoaded) {
                infoToErrBuf.append("Cache reload: ");
            } else if (cacheUpdated) {
                infoToErrBuf.append("Cache update: ");
            } else {
                infoToErrBuf.append("Cache loading: ");
            }
            infoToErrBuf.append(cachingTime).append(" ms\n");
            infoToErrBuf.append("Cache size (this table / total): ").
                    append(toMB(sCache.getSize())).append(" / ").
                    append(toMB(cachePool.getTotalCacheSize())).
                    append(" MBytes\n");
            SizeInfoFactory sf = new SizeInfoFactory();
            ObjectSizeInfo osi = sf.getBestImplementationUCanget();
            infoToErrBuf.append("Instrumented cache size: ").append(
                    toMB(osi.deepSizeOf(sCache))).append(" MBytes\n");
        }

        if (filterQueryTime != 0) {
            infoToErrBuf.append("Filter query SQL executed in: ").
                    append(filterQueryTime).append(" ms\n");
        }

        infoToErrBuf.append("Total time: ").append(searchTime).
                append(" ms  Screening: ").
                append(screenMonitor.getTotalTime()).append(" ms\n");
        infoToErrBuf.append("Processing threads: ").append(threadsCount).
                append("\n");

        if (eventCounter != null) {
            //display search statistics
            int searchNum = eventCounter.getNumberOfSearchesForCurrentPeriod();
            // peakSearchNum is static, so the peak is shared by all instances.
            if (searchNum > peakSearchNum) {
                peakSearchNum = searchNum;
            }
            // Integer.MAX_VALUE stands for no search limit.
            String maxString = (eventCounter.getMaxEventCount() == Integer.MAX_VALUE) ? "Unlimited" : eventCounter.getMaxEventCount() +
                    "";
            infoToErrBuf.append("Current / peak / maximum searches per minute: ").
                    append(searchNum).append(" / ").append(peakSearchNum).
                    append(" / ").append(maxString).append("\n");
        }
        if (infoToErrBuf.length() > 0) {
            if (infoLogger.isLoggable(Level.FINE)) {
                infoLogger.fine(infoToErrBuf.toString());
            }

            if (log.isDebugEnabled()) {
                log.debug("\n===================infoToErrBuf=====================\n" +
                        infoToErrBuf.toString());
            }

            if (infoToStdError) {
                writeToStdErr(infoToErrBuf);
            }
            // The buffer is emptied after output so the next search starts with fresh statistics.
            infoToErrBuf.setLength(0);
        }

    }

    private void loadCache() throws DatabaseSearchException, SQLException {
        int searchType = searchOptions.getSearchType();
        // No structure cache is used for search type 5, or for type 3 with a descriptor name and
        // no ChemTerms filter.
        if (searchType == 5 || (searchType == 3 &&
                (searchOptions.getDescriptorName() != null &&
                searchOptions.getChemTermsFilter() == null))) {
            return;
        }

        long cacheStart = System.currentTimeMillis();
        cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
        cachePool.setExpirationTime(cacheExpirationTime);

        final String cacheHashKey = getCacheHashKey();

        // Lookup, timestamp check and creation share one lock on the pool, so two searches on the
        // same key end up with one cache object. The loading itself runs after the lock is
        // released.
        synchronized (cachePool) {
            JChemCache cache = cachePool.getCache(cacheHashKey);
            // A cached table whose timestamp differs from the property table's timestamp is
            // dropped and rebuilt below.
            if (cache != null &&
                    !TableInfo.checkTimeStamp(cache.getTimeStamp(), timeStamp)) {
                cachePool.cacheHash.remove(structureTable);
                cache = null;
            }

            if (cache == null) {
                cache = CacheFactory.createCache(connectionHandler,
                        structureTable, cacheHashKey, 0, 1000, cartridgeMode,
                        cachePool, timeStamp, jchemObserverImpl);
                // The new cache is registered before loading, so concurrent searches on the same
                // key find it.
                cachePool.put(cacheHashKey, cache);
            }
            sCache = cache;
        }

        try {
            setProgressMessage("Loading cache");
            // The returned status is a bit set. Bit 1 means the cache was loaded and bit 2 means
            // it was updated; both may be set, which is reported as a reload. Bit 4 means failure,
            // and bit 4 together with bit 8 means the table did not fit in memory.
            final int status = sCache.loadCache(connectionHandler,
                    searchOptions.isCacheRegistrationNeeded());
            if ((status & 1) > 0) {
                cacheLoaded = true;
            }
            if ((status & 2) > 0) {
                cacheUpdated = true;
            }
            if ((status & 4) > 0) {
                if ((status & 8) > 0) {
                    cacheError = "Table \"" + structureTable + "\" " +
                            "could not fit into structure cache (out of memory).\n" +
                            "Please visit " +
                            "http://docs.example/doc/admin/Performance.html#cacheSize and" +
                            "\nhttp://docs.example/javaFAQ.html#outofmemory\n";
                } else {
                    cacheError =
                            "Unknown error during loading table \"" +
                            structureTable + "\" into strutcure cache.";

                }
                String msg = "ERROR: " + cacheError;

                throw new DatabaseSearchException(msg);
            }
            setProgressMessage("");

        } catch (OutOfMemoryError e) {
            String msg = "\nERROR: " +
                    "JChem has run out of memory when trying to cache chemical hashed fingerprint information.\n" +
                    "Please visit http://docs.example/doc/admin/Performance.html#cacheSize and\n" +
                    "http://docs.example/javaFAQ.html#outofmemory\n";
            if (log.isErrorEnabled()) {
                log.error("error", e);
                log.error(msg);
            }

            throw new DatabaseSearchException(msg);
        }

        cachingTime = System.currentTimeMillis() - cacheStart;
    }

    private String getCacheHashKey() throws SQLException {
        String propertyTableIdentifier = dbProp.getProperty("propertytable.identifier");
        // Tables with a property table identifier are keyed apart from same-named tables.
        // Identifier "p" and table "T" give "p.T"; with no identifier the key is just "T".
        final String cacheHashKey = (propertyTableIdentifier == null) ? structureTable : propertyTableIdentifier + "." + structureTable;
        return cacheHashKey;
    }

    private double toMB(long size) {
        // Bytes to megabytes, rounded to two decimals. For example, 1,000,000 bytes gives 0.9537,
        // which is shown as 0.95.
        return Math.round(((size / 1024.0) / 1024.0) * 100) / 100.0;
    }

    void setProgressMessage(String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
        this.message = message;
    }

    void dropResultTable() throws SQLException {
        String sql = "DROP  TABLE " + resultTable;
        Statement stmt = con.createStatement();
        if (log.isDebugEnabled()) {
            log.debug("Dropping table with sql: " + sql);
        }
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

    }

    boolean existsResultTable() throws SQLException {
        boolean success = true;
        Statement stmt = con.createStatement();
        try {
            // The always-false condition returns no rows, so this only tests that the table and
            // its cd_id column exist. Any exception counts as absent.
            String sql = "SELECT cd_id FROM " + resultTable + " WHERE 1=2";
            if (log.isDebugEnabled()) {
                log.debug("check if result table has the field: " + sql);
            }
            ResultSet rs = stmt.executeQuery(sql);
            rs.close();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(e);
            }
            success = false;
        } finally {
            stmt.close();
        }
        return success;
    }

    private void initEnumeratedSearch() {
        boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        boolean exactBondMatching = searchOptions.isExactBondMatching();

        enumeratedFeatures = SearchUtil.getEnumerationOption(
                exactQueryAtomMatching,
                exactBondMatching,
                (searchOptions.getTautomerSearch() == 1 && !tautomerDuplicateSearch) ? true : false,
                searchOptions.getVagueBondLevel(),
                searchOptions.isOptimizeQueries());
        // Bit 0x4000 is kept only for search type 2.
        if (searchOptions.getSearchType() != 2) {
            enumeratedFeatures = enumeratedFeatures & ~0x4000;
        }
        try {
            // This needs standardizer[0], so initTable must have run first. The checked exception
            // is rethrown unchecked.
            SearchUtil.cacheAromatizationMethod(queryMol, searchOptions, standardizer[0]);
        } catch (SearchException e) {
            throw new RuntimeException(e);
        }

        isEnumeratedSearch = canBeEnumeratedSearch();

    }

    /**
     * This method decides, whether the query can be switched to enumerated search mode.
     * @return true if the query is enumerable with the current search options
     */
    private boolean canBeEnumeratedSearch() {
        // Empty queries, search types 3 and 6, tautomer duplicate search and exact atom or bond
        // matching are never enumerated.
        if (emptyQuery) {
            return false;
        }
        final int searchType = searchOptions.getSearchType();
        if (searchType == 3 || searchType == 6) {
            return false;
        }

        if (tautomerDuplicateSearch || (searchOptions.isExactQueryAtomMatching() || searchOptions.isExactBondMatching())) {
            return false;
        }
        boolean valid;

        if (searchOptions.isOptimizeQueries()) {
            // With query optimization on, the fixed feature set 56 is tried first and the computed
            // features second.
            valid = SearchEnumerator.isEnumerable(queryMol, 56)
                    || SearchEnumerator.isEnumerable(queryMol, enumeratedFeatures);
        } else {
            valid = SearchEnumerator.isEnumerable(queryMol, enumeratedFeatures);
        }
        return valid;
    }

    private void initTable() throws PropertyNotSetException,
            SQLException, DatabaseSearchException {
        // This check runs before the early return, so it applies on every call, not only on the
        // first.
        checkIfTableSettingsAreStillValid();
        if (tableInitialized) {
            return;
        }

        if (structureTable == null) {
            throw new PropertyNotSetException("Structure table name is missing.");
        } else if (structureTable.length() == 0) {
            throw new PropertyNotSetException("Structure table name is empty string");
        }

        // The name is resolved with its schema first; every later lookup and the cache key use
        // this resolved form.
        structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
        numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler, structureTable, cartridgeMode);
        // Integer.MIN_VALUE is the marker for a table without fingerprint settings.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new DatabaseSearchException(
                    "No fingerprint information for " + structureTable + "\n" +
                    " Run \"jcman -t\" or check the JChemProperties table " + "for structure tables");
        }

        int searchType = this.searchOptions.getSearchType();

        tableType = dbProp.getTableType(structureTable);

        checkNoScreenReturnAll();

        tautomerDuplicateSearchTable = dbProp.isTautomerDuplicateFilteringEnabled(structureTable);
        // Tautomer duplicate search applies only to search type 5 on tables that have duplicate
        // filtering enabled.
        tautomerDuplicateSearch = (searchType == 5) && tautomerDuplicateSearchTable;
        if (tautomerDuplicateSearch) {
            genericTautomerProtectsChirality = dbProp.isGenericTautomerProtectsChirality(structureTable);
            switchOffAllProtectionsForTDF = dbProp.isSetSwitchOffAllProtectionsForTDF(structureTable);
            int tautomerSearch = this.searchOptions.getTautomerSearch();
            // Tautomer search modes 1 and 2 use the processed query; any other mode keeps the
            // original query.
            if (tautomerSearch == 2 ||
                    tautomerSearch == 1) {
                tautomerDupSearchUsesOrigQuery = false;
            } else {
                tautomerDupSearchUsesOrigQuery = true;
            }
        } else {
            genericTautomerProtectsChirality = false;
            switchOffAllProtectionsForTDF = false;
        }
        /*
         * tautomer duplicate search works on the original targets.
         */
        searchUsingOriginalTarget |= tautomerDuplicateSearch;

        markushTable = tableType == 3;

        if (log.isDebugEnabled()) {
            log.debug("structureTable=" + structureTable
                    + ", cartridgeMode=" + cartridgeMode
                    + " tableType=" + tableType
                    + ", noScreenReturnAll=" + noScreenReturnAll
                    + ", tautomerDuplicateSearchTable=" + tautomerDuplicateSearchTable
                    + ", searchUsingOriginalTarget=" + searchUsingOriginalTarget
                    + ", markushTable=" + markushTable);
        }

        try {
            standardizer = TableInfo.getStandardizers(connectionHandler, structureTable, cartridgeMode, threadsCount);
        } catch (StandardizerException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException("Invalid standardizer configuration");
        }

        cfpCount = BinaryDataUtil.translateBitCountToIntCount(numberOfBits);
        structuralFPCount = FingerprintHandler.getNumberOfStructuralFPColumns(connectionHandler, structureTable, cartridgeMode);
        // The total column count is the chemical fingerprint ints plus the structural fingerprint
        // columns.
        fpCount = cfpCount + structuralFPCount;

        numberOfOnes = FingerprintHandler.getNumberOfOnes(connectionHandler, structureTable, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(connectionHandler, structureTable, cartridgeMode);
        reactionTable = dbProp.getTableType(structureTable) == 1;
        // Reaction tables pass a quarter of the int count to the combined fingerprint; 64 ints
        // give 16.
        int fpInts = reactionTable ? cfpCount / 4 : cfpCount;
        String keys = FingerprintHandler.getStructuralKeys(connectionHandler, structureTable, cartridgeMode);
        try {
            // The first standardizer is switched to the query group with explicit-H removal
            // disabled before building the fingerprint from it.
            standardizer[0].setActiveGroup("query");
            standardizer[0].addInactiveTasks("removeexplicith");

            cofp = new CombinedFingerprint(structuralFPCount, keys,
                    standardizer[0], fpInts, numberOfEdges, numberOfOnes);
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            cofp = null;
        } catch (StandardizerException e) {
            throw new DatabaseSearchException(e);
        }

        if (reactionTable) {
            reactionFingerprint = new ReactionFingerprint();
            RFParameters params = new RFParameters();
            params.setBitCount(numberOfOnes);
            params.setBondCount(numberOfEdges);
            params.setLength(numberOfBits);
            reactionFingerprint.setParameters(params);
        }

        // 1 means the stored data is older than this code expects; 2 means it is newer.
        int regen = RegenerationChecker.isRegenerationNeeded(structureTable,
                new DatabaseProperties(connectionHandler, cartridgeMode));
        if (regen == 1) {
            throw new DatabaseSearchException(
                    "The structure table contains obsolete data. Please recalculate the table.");
        } else if (regen == 2) {
            throw new DatabaseSearchException(
                    "The structure table contains newer data version that this program version can handle. Please use a later version.");
        }

        //update absolute stereo mode
        absStereoMode = false;
        int absoluteStereo = this.searchOptions.getAbsoluteStereo();
        // Option 2 forces absolute stereo on and 1 forces it off. Any other value follows the
        // table's own setting.
        if (absoluteStereo == 2) {
            absStereoMode = true;
        } else if (absoluteStereo == 1) {
            absStereoMode = false;
        } else {
            absStereoMode = TableInfo.isAbsoluteStereo(connectionHandler,
                    structureTable, cartridgeMode);
        }

        searchOptions.setDirty(true); //force refresh Options!

        if (log.isDebugEnabled()) {
            log.debug("cfpCount=" + cfpCount +
                    ", structuralFPCount=" + structuralFPCount +
                    ", fpCount=" + fpCount +
                    ", numberOfOnes=" + numberOfOnes +
                    ", numberOfEdges=" + numberOfEdges +
                    ", reactionTable=" + reactionTable +
                    ", keys=" + keys +
                    ", absStereoMode=" + absStereoMode
                    );
        }

        // The cache reference is dropped so the next loadCache fetches the cache for the table
        // resolved here.
        this.sCache = null;
        tableInitialized = true;
    }

    private void checkNoScreenReturnAll() {
        int searchType = this.searchOptions.getSearchType();
        // Every candidate is returned only for an empty query outside search types 4 and 5. Type 6
        // additionally requires table type 4. A ChemTerms filter still prevents every target from
        // counting as a hit.
        noScreenReturnAll = (emptyQuery &&
                searchType != 4 &&
                searchType != 5);
        noScreenReturnAll &= (searchType != 6 || tableType == 4);
        everyTargetIsHit = (noScreenReturnAll && searchOptions.getChemTermsFilter() == null);

    }

    private void initConnection() throws SQLException {
        if (connectionInitialized) {
            return;
        }
        dbProp = new DatabaseProperties(connectionHandler, cartridgeMode);
        if (log.isDebugEnabled()) {
            log.debug(dbProp.getAllProperties());
        }

        // Search type 5 skips the bitwise AND probe, so the capability fields keep their defaults
        // of true.
        if (searchOptions.getSearchType() != 5) {
            DatabaseOptions dbOptions = new DatabaseOptions(connectionHandler);
            existsBitwiseAND = dbOptions.existsBitwiseAND;
            existsBitwiseANDOperator = dbOptions.existsBitwiseANDOperator;
            nameOfBitwiseANDFunction = dbOptions.nameOfBitwiseANDFunction;
        }

        //test for RDBMS type:
        rdbms = DatabaseOptions.getDBMSType(con);

        connectionInitialized = true;
    }

    /**
     * This method initializes the filter vector
     */
    private void initFilter() throws SQLException {
        if (filterInitialized) {
            return;
        }

        // The where clause is reset on every initialization, even when no filter query is set.
        whereClause = null;

        String filterQuery = searchOptions.getFilterQuery();
        if (filterQuery == null || filterQuery.length() == 0) {
            filterVector = null;
            orderByFilter = false;
            filterInitialized = true;
            return;
        }

        // This is a plain case-insensitive substring test on the whole filter SQL.
        orderByFilter = (filterQuery.toUpperCase().indexOf("ORDER") != -1);
        fillFilter();

        filterInitialized = true;
    }

    /**
     * this method fills the filter vector with the query results.
     */
    private void fillFilter() throws SQLException {
        long filterStart = System.currentTimeMillis();

        filterVector = new IntVector();

        Statement stmt = con.createStatement();
        try {
            // Rows are fetched 2000 at a time for the detected database type.
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            ResultSet rs = stmt.executeQuery(
                    this.searchOptions.getFilterQuery());
            try {
                while (rs.next()) {
                    // The first column is read as an int id. Order and duplicates are kept as the
                    // query returns them.
                    filterVector.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        filterQueryTime = System.currentTimeMillis() - filterStart;
        // printSearchInfo treats a zero time as "no filter query ran", so a query that finishes
        // within the clock resolution is raised to 1 ms to stay visible.
        if (filterQueryTime == 0) {
            filterQueryTime += 1; // a run filter query never reports zero time
        }
    }

    /**
     * Fetches the given hits as molecules and runs an R-group decomposition
     * on them against the original query.
     */
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType) throws SearchException, MolFormatException, SQLException {
        Molecule[] targets = fetchHitsAsMolecules(hits, null, null, null, false);
        // The decomposition runs against the original query rather than the processed query.
        RgDecompResults rgdr = new RgDecompResults(originalQuery, targets, searchOptions, attachmentType, hits);
        rgdr.run();
        return rgdr;
    }

}
