package beldetia.jchem.db;
import beldetia.clustering.chemistry.Fingerprint;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jchem.db.status.observers.LogObserver;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.marvin.version.VersionInfo;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    /** 
    * Contains and handles the incidents during the contruction and
    * usage of a JChemSearch object.
    */
    private final JCSIncidents incidents;
    private final JChemObserverImpl jchemObserverImpl;
    /**
     * Logger instance.
     */
    private static final Log log = LogFactory.getLog(JChemSearch.class);
    /**
     * Static, so all instances share one cache pool. getCachedTables reads it.
     */
    private static CachePool cachePool = new CachePool();
    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    /**
     * true if the user has called setQueryFingerprint.
     */
    private boolean querySetAsFingerprint;
    int fpCount;
    int cfpCount;
    boolean emptyQuery = true;
    
    /**
     * If reactionTable then using dissimilarity metrics. 
     */
    boolean reactionTable = false;
    ReactionFingerprint reactionFingerprint = null;
    JChemCache sCache = null;
    /**
     * Indicates that the max result count was reached and the search is stopped.
     */
    boolean maxResultCountReached = false;
    /**
     * Indicates that the maximum execution time is exceeded and the search 
     * procedure is stopped.
     */
    boolean maxTimeReached = false;
    /**
     * Starts true because no search is running. Volatile because worker threads read it.
     */
    volatile boolean stopped = true;
    /**
     * Volatile so a stop requested from another thread is seen by the worker loops.
     */
    volatile boolean stopRequested = false;
    // Used in progressive search for returning the ID-s of the screened 
    // structures parallelly with running the search process.
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();
    private boolean tableInitialized = false;
    private boolean tableNameInitialized = false;
    private boolean queryInitialized = false;
    // are chemical terms already initialized
    private boolean chemTermColumnsInitialized = false;
    private IntVector filterVector = null;

    /**
     * Options for search and dissimilarity calculation.
     */
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;
    private String cacheError;

    // used by similarity screening
    /**
     * IDs of all structures with a calculated dissimilarity.
     */
    private IntVector allDissimID = null;
    /**
     * Dissimilarities corresponding to {@link #allDissimID}
     */
    private FloatVector allDissimDissim = null;
    /**
     * Used only if the constructor cannot ask the runtime for the processor count.
     */
    private int threadsCount = 16; // default value for multi-threaded search

    private SimilarityThread[] simThread;
    private ABASThread[] thread;
    MolSearch[] molSearch;
    private Evaluator[] evaluator;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer; // Default is null, no standardizer for particular thread(s) until is created.

    private IntVector[] simScreened;
    private FloatVector[] simDissimVector;
    private int threadPriority;
    private PreparedStatement pstmtForSmilesRead;
    private boolean usePreparedStatements;
    private PreparedStatement pstmtForScreening;
    private String pstmtSQLForScreening;
    private long regCode;
    private int enumeratedFeatures;
    private int enumCount;
    private boolean everyTargetIsHit;
    private boolean noScreenReturnAll;
    private boolean chemicalTermsSubstitution;
    private boolean absStereoMode;

    //search result
    int[] results;
    float[] dissimilarityResults;

    // Searching for:
    private String queryStructure;
    private Molecule queryMolecule;
    private Molecule queryMol;
    // Original query molecule before any modifications
    private Molecule originalQuery;

    // input parameters, common for all search classes:
    private String structureTable;
    private int tableType;

    /**
     * tautomer duplicate detection search.
     */
    private boolean tautomerDuplicateSearch;
    /**
     * False by default.
     */
    private boolean tautomerDupSearchUsesOrigQuery;
    /**
     * If tautomerDuplicateSearch is set and the table contains tautomer-free structures.
     */
    private boolean tautomerDuplicateSearchTable;
    /**
     * False by default.
     */
    private boolean genericTautomerProtectsChirality;
    /**
     * Switches off all protections for tautomer duplicate filtering. False by default.
     */
    private boolean switchOffAllProtectionsForTDF;

    private boolean markushTable;

    private int[] filterIDList = null; // list to use in where statement
    /**
     * Copy of {@link #filterIDList}, made in {@link #setFilterIDList(int[])}.
     */
    private int[] origFilterIdList = null;
    private int[] filterIDNotList = null; // list to not use in where statement
    private boolean filterIDListSorted = false;
    private boolean filterIDNotListSorted = false;
    private final String filterTable = "";
    private final boolean deleteFilterTableWhenReady = false;

    /**
     * Table to write the result (the search return values).
     */
    private String resultTable = "";
    /**
     * Default: no result table available (0).
     */
    private int resultTableMode = 0;
    private boolean infoToStdError = false;

    //enumeration (simple):
    private boolean firstEnumeratedStructure = true;
    private boolean standardizationDisabled = false;
    byte[] preCalculatedSmiles = null;

    // Used for returning SMILES strings in some cases
    byte[] smiles = null;

    private int runMode = 0;
    private String licenseEnvironment = "";

    /**
     * Worker that screens cached fingerprints against the query fingerprint by dissimilarity. Each
     * thread advances its own counter up to its own limit and collects its hits separately.
     */
    private final class SimilarityThread extends Thread {

        public volatile boolean canRun = true;
        public IntVector screened = null;
        public FloatVector dissimVector = null;
        public int counter = 0;

        public int limit = 0;

        /**
         * Returns the cache index of the next structure this thread handles, or -1 when its
         * counter reaches limit. With a filter, counter walks filterVector and IDs absent from the
         * cache are skipped. Without one, it walks cache slots and skips slots whose ID is -1. The
         * ID is handed back through cd_id[0].
         */
        private int getNextIndex(int[] cd_id) {
            int idx = 0;
            int id = -1;
            while (true) {
                idx = counter++;
                if (idx >= limit) {
                    return -1;
                }
                if (filterVector != null) {
                    id = filterVector.get(idx);
                    idx = sCache.findID(id);
                    if (idx == -1) {
                        continue;
                    }
                } else {
                    id = sCache.getID(idx);
                    if (id == -1) {
                        continue;
                    }
                }
                break;
            }
            cd_id[0] = id;
            if (log.isTraceEnabled()) {
                log.trace("getNextIndex in SimilarityThread cd_id:" + id + " idx: " + idx);
            }
            return idx;
        }

        /**
         * Only requests the stop. run() sees it at its next loop check.
         */
        public void halt() {
            canRun = false;
            if (log.isDebugEnabled()) {
                log.debug("Similarity thread halt is requested.");
            }
        }

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Similarity thread starts running.");
            }
            boolean stopOthers = false;
            int id = 0;
            int idx = 0;
            int count = 0;
            int[] cd_id = new int[1];
            try {
                // The buffers are sized for fpCount ints, while the descriptors used below take
                // only the first cfpCount of them.
                int[] fp_int = new int[fpCount];
                byte[] fp_bytes = new byte[4 * fpCount];
                SimilarityCalculator<int[]> simCalc = null;
                String metricStr = searchOptions.getDissimilarityMetric();
                int metricIndex = 0;
                // Reaction tables use the reaction fingerprint's metric, chosen by name when one
                // is given. Molecule tables use a SimilarityCalculator only when a metric name is
                // set. Otherwise simCalc stays null and the built-in Tanimoto below is used.
                if (reactionTable) {
                    // reaction table
                    metricIndex = reactionFingerprint.getDefaultMetricIndex();
                    if (metricStr != null) {
                        // set metrics
                        metricIndex = reactionFingerprint.getMetricIndex(metricStr);
                    }
                } else if (metricStr != null) {
                    // molecule table
                    try {
                        metricStr = getMetricStringWithParameters();
                        simCalc = SimilarityCalculatorFactory.create(metricStr, 0, cfpCount);
                        if (log.isDebugEnabled()) {
                            log.debug("cfpCount=" + cfpCount + ", query fingerprint length=" + fingerprintInInts.length + "; "
                                    + InHouseDefaultParser.intArray2String(fingerprintInInts));
                        }
                        simCalc.setQueryFingerprint(fingerprintInInts);
                    } catch (java.text.ParseException ex) {
                        throw new IllegalArgumentException(ex);
                    } catch (SimilarityException ex) {
                        throw new IllegalArgumentException(ex);
                    }
                }

                double threshold = searchOptions.getDissimilarityThreshold();
                boolean dissimilarityThresholdExcluded = searchOptions.isDissimilarityThresholdExcluded();
                searchOptions.getChemTermsFilter();
                boolean returnsNonHits = searchOptions.isReturnsNonHits();
                if (log.isDebugEnabled()) {
                    log.debug("threshold=" + threshold
                            + ", dissimilarityThresholdExcluded=" + dissimilarityThresholdExcluded
                            + ", returnNonHits=" + returnsNonHits);
                }

                while (canRun && !stopRequested && !maxTimeReached) {
                    count++;
                    // The timeout is checked every 100 structures rather than every one.
                    if (count % 100 == 0) {
                        checkTimeout();
                    }
                    boolean hit = false;
                    float dissimilarity = 0;
                    idx = getNextIndex(cd_id);
                    // Returning here still runs the finally block, which halts the other threads
                    // only if a stop or limit flag is set.
                    if (idx == -1) {
                        return;
                    }
                    id = cd_id[0];

                    if (reactionTable) {
                        byte[] r_fp = new byte[cfpCount * 4];
                        sCache.getSimilarityDescritporInBytes(idx, fp_bytes);
                        // Only the first cfpCount ints' worth of bytes form the reaction
                        // descriptor. The rest of fp_bytes is ignored.
                        System.arraycopy(fp_bytes, 0, r_fp, 0, cfpCount * 4);
                        ReactionFingerprint databaseRFP = new ReactionFingerprint();
                        // The database fingerprint takes the query's parameters, so both sides are
                        // decoded and compared the same way.
                        databaseRFP.setParameters(reactionFingerprint.getParameters());
                        databaseRFP.fromData(r_fp);

                        dissimilarity = (float) reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
                    } else {
                        sCache.getSimilarityDescriptor(idx, fp_int);
                        double similarity = 0;
                        if (simCalc == null) {
                            // Tanimoto
                            int ac = 0;
                            int oc = 0;
                            // Only the first cfpCount ints are compared, so fingerprintInInts must
                            // hold at least cfpCount ints.
                            for (int i = 0; i < cfpCount; i++) {
                                //test if database structure matches fingerprint structure (using
                                //bitwise operations (and))
                                //ac - matched count
                                //oc - total count
                                int a = fp_int[i] & fingerprintInInts[i];
                                int o = fp_int[i] | fingerprintInInts[i];
                                //CAUTION!!! fp_int can be negative!
                                ac += Fingerprint.BITCOUNT_16_BIT[(a >> 16) & 0xffff] + Fingerprint.BITCOUNT_16_BIT[a & 0xffff];
                                oc += Fingerprint.BITCOUNT_16_BIT[(o >> 16) & 0xffff] + Fingerprint.BITCOUNT_16_BIT[o & 0xffff];
                            }
                            // Both fingerprints are empty in the compared words, so the pair
                            // counts as identical: dissimilarity 0. That is a hit unless the
                            // threshold is excluded and equals 0. Otherwise, e.g. 3 common bits of
                            // 4 set gives similarity 0.75 and dissimilarity 0.25.
                            if (oc == 0) {
                                similarity = 1.0;
                            } else {
                                similarity = (double) ac / (double) oc;
                            }
                            // dissimilarities
                            dissimilarity = 1.0f - (float) similarity;
                        } else {
                            if (log.isTraceEnabled()) {
                                log.trace("target: " + InHouseDefaultParser.intArray2String(fp_int));
                            }
                            try {
                                dissimilarity = ((float) simCalc.getDissimilarity(fp_int));
                            } catch (SimilarityException ex) {
                                throw new IllegalArgumentException("Not compatible query and target fingerprint data.", ex);
                            }
                        }
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("cd_id=" + id + ", dissimilarity=" + dissimilarity);
                    }

                    // is the structure a hit
                    if (dissimilarityThresholdExcluded) {
                        hit = (dissimilarity < threshold);
                    } else {
                        hit = (dissimilarity <= threshold);
                    }

                    // save dissimilarities
                    if (returnsNonHits) {
                        // allDissimID is the lock for both shared vectors, so the ID and its
                        // dissimilarity stay paired across threads. Both must be non-null whenever
                        // non-hits are returned.
                        synchronized (allDissimID) {
                            allDissimID.addElement(id);
                            allDissimDissim.addElement(dissimilarity);
                        }
                    }

                    // screened and dissimVector belong to this thread, so no lock is taken. When
                    // non-hits are returned, dissimilarities are kept only in allDissimDissim and
                    // dissimVector stays empty.
                    if (hit) {
                        screened.addElement(id);
                        if (!returnsNonHits) {
                            dissimVector.addElement(dissimilarity);
                        }
                    }
                } // while
            } catch (Throwable e) {
                exception = e;
                setProgressMessage("An error occured during Similarity calculation.");
                stopOthers = true;
            } finally {
                // halt only clears canRun, so each thread stops at its next loop check rather than
                // immediately.
                if (stopRequested || maxTimeReached || maxResultCountReached) {
                    stopOthers = true;
                }
                if (stopOthers) {
                    for (int x = 0; x < simThread.length; x++) {
                        simThread[x].halt();
                    }
                }
            }
        }
    }

    /**
     * Runs search() on its own thread for progressive searching. A failure is stored as the
     * exception, marks the search stopped and is passed to the queue. The queue is stopped in
     * every case.
     */
    private class SearchThread extends Thread {

        @Override
        public void run() {
            try {
                search();
            } catch (Throwable err) {
                if (log.isErrorEnabled()) {
                    log.error(err);
                }
                exception = err;
                setProgressMessage("An error occured during query.");
                stopped = true;
                progressiveReturnArray.setError(err);
            } finally {
                progressiveReturnArray.stop();
            }
        }
    } // class SearchThread

    /**
     * Creates a JChemSearch instance that reports incidents to the class logger.
     */
    public JChemSearch() {
        this(new LogObserver(log, JCSIncidents.class), null);
    }

    public JChemSearch(String indexedTable, String indexedColumn) {
        this(indexedTable, indexedColumn, new LogObserver(log, JCSIncidents.class));
    }

    /**
     * Creates a JChemSearch instance reporting incidents to the given observer.
     * @param observer incidents observer, must not be null
     */
    public JChemSearch(IncidentsObserver<JCSIncidents> observer) {
        this(observer, null);
    }

    /**
     * Delegates first, then switches to cartridge mode on the given indexed table and column.
     */
    public JChemSearch(String indexedTable, String indexedColumn, IncidentsObserver<JCSIncidents> observer) {
        this(observer, null);
        cartridgeMode = true;
        cartridgeIndexedTable = indexedTable;
        cartridgeIndexedColumn = indexedColumn;
    }

    JChemSearch(JChemObserver jchemObserver) {
        this(new LogObserver(log, JCSIncidents.class), jchemObserver);
    }

    /**
     * One thread per available processor, but never fewer than 2. If availableProcessors is
     * missing, the default of 16 stays. A null observer is rejected only after all fields have
     * been reset.
     */
    JChemSearch(IncidentsObserver<JCSIncidents> observer, JChemObserver jchemObserver) {
        try {
            threadsCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError ex) {
            log.error("At getting threads count: ", ex);
        }
        if (threadsCount == 1) {
            threadsCount = 2;
        }

        simThread = null;
        thread = null;
        molSearch = null;
        evaluator = null;
        jep = null;
        context = null;
        standardizer = null;

        simScreened = null;
        simDissimVector = null;

        threadPriority = 1;
        pstmtForSmilesRead = null;
        usePreparedStatements = false;
        pstmtForScreening = null;
        pstmtSQLForScreening = null;

        regCode = 0L;
        enumeratedFeatures = 1;
        enumCount = 0;
        everyTargetIsHit = false;
        noScreenReturnAll = false;
        chemicalTermsSubstitution = false;
        absStereoMode = false;

        results = null;
        dissimilarityResults = null;

        queryStructure = null;
        queryMolecule = null;
        queryMol = null;
        originalQuery = null;

        structureTable = "";
        tableType = 0;
        tautomerDuplicateSearch = false;
        tautomerDupSearchUsesOrigQuery = false;
        tautomerDuplicateSearchTable = false;
        genericTautomerProtectsChirality = false;
        switchOffAllProtectionsForTDF = false;
        markushTable = false;

        filterIDList = null;
        origFilterIdList = null;
        filterIDNotList = null;

        filterIDListSorted = false;
        filterIDNotListSorted = false;

        resultTable = "";
        resultTableMode = 0;
        infoToStdError = false;

        firstEnumeratedStructure = true;

        standardizationDisabled = false;
        preCalculatedSmiles = null;
        smiles = null;
        runMode = 0;
        licenseEnvironment = "";

        if (observer == null) {
            throw new IllegalArgumentException("IncidentsObserver cannot be null.");
        } else {
            // incidents is final, so it is assigned only on this path.
            incidents = observer.getIncidentsSet();
        }
        jchemObserverImpl = JChemObserverImpl.create(jchemObserver);

        if (log.isDebugEnabled()) {
            log.debug("\n===================Java System Properties=====================\n"
                    + System.getProperties().toString()
                    + "\nAvailable processorsfor JVM: " + Runtime.getRuntime().availableProcessors()
                    + "\nFree mem: " + Runtime.getRuntime().freeMemory()
                    + "\nMax mem: " + Runtime.getRuntime().maxMemory()
                    + "\nTotal mem: " + Runtime.getRuntime().totalMemory()
                    + marvinVersionToString() + jchemVersionToString());
        }

    }

    static String marvinVersionToString() {
        return "\n================Marvin Version Information=====================\n"
                + "Marvin Main Version: " + VersionInfo.MARVIN_MAJOR_VERSION
                + "\nMarvin Version: " + VersionInfo.MARVIN_VERSION
                + "\nMarvin Revision Number: " + VersionInfo.MARVIN_REVISION_NUMBER
                + "\nMarvin build date/time: " + VersionInfo.buildDate()
                + " " + VersionInfo.buildDateTime();
    }

    static String jchemVersionToString() {
        return "\n================JChem Version information======================\n"
                + "JChem Main Version: " + beldetia.jchem.version.VersionInfo.JCHEM_MAIN_VERSION
                + "\nJChem Version: " + beldetia.jchem.version.VersionInfo.JCHEM_VERSION
                + "\nJChem Revision Number: " + beldetia.jchem.version.VersionInfo.JCHEM_REVISION_NUMBER
                + "\nJChem Table Version: " + beldetia.jchem.version.VersionInfo.JCHEM_TABLE_VERSION;
    }

    /**
     * Creates an JCSObserver object for checking the occured
     * incidents during the construction and use of JChemSearch
     * objects.
     */
    public static JCSObserver createJCSObserver() {
        return new JCSObserver();
    }

    public String getQueryStructure() {
        return queryStructure;
    }

    /**
     * Sets the query structure in any of the accepted formats(MOL, RXN, SMILES).
     * @param queryStructure String representing the structure of the query.
     */
    public void setQueryStructure(String queryStructure) {
        // Switching to a string query drops any Molecule query, and the query must be initialized
        // again.
        queryMolecule = null;

        this.queryStructure = queryStructure;
        // An empty string is stored as null, the same as no query structure.
        if (this.queryStructure != null && this.queryStructure.equals("")) {
            this.queryStructure = null;
        }
        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * Sets the query structure or reaction from a Molecule object.
     *
     * @param queryMol object representing the structure or reaction of the query.
     */
    public void setQueryStructure(Molecule queryMol) {
        queryMolecule = queryMol;
        queryStructure = null;
        queryInitialized = false;
        querySetAsFingerprint = false;
    }

    /**
     * Sets the query by an already generated fingerprint, which avoids
     * creating the fingerprint from the query structure.
     * @param queryFp query fingerprint
     */
    public void setQueryFingerprint(int[] queryFp) {
        // The array is stored, not copied, and serves as both fingerprints. Changing it afterwards
        // changes the query. The query counts as initialized and non-empty, so no fingerprint is
        // generated from a structure.
        querySetAsFingerprint = true;
        //fingerprintInInts and fingerprintNoRings should be treated together, if the user changes this, not that.
        fingerprintInInts = queryFp;
        fingerprintNoRings = queryFp;
        emptyQuery = false;
        queryInitialized = true;
    }

    /**
     * Get the name of the table that is selected for searching.
     */
    public String getStructureTable() {
        return structureTable;
    }

    /**
     * A new table name invalidates the table, name and chemical terms column state.
     */
    public void setStructureTable(String structureTable) {
        this.structureTable = structureTable;
        tableInitialized = false;
        tableNameInitialized = false;
        chemTermColumnsInitialized = false;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    public String getCacheError() {
        return cacheError;
    }

    public static Hashtable<String, Long> getCachedTables() {
        return cachePool.getCachedTables(true);
    }

    /**
     * Sets the list of IDs to use in the searching process. The search will only use those
     * structures for searching, whose key is the element of the array.
     *
     * @param ids ID list.
     */
    public void setFilterIDList(int[] ids) {
        filterIDList = ids;
        if (ids != null) {
            // The clone keeps the IDs as passed, independent of later changes to filterIDList's
            // array. Passing null leaves the earlier copy in place.
            origFilterIdList = filterIDList.clone();
            filterIDListSorted = false;
        }
    }

    /**
     * Sets the list of IDs to not to use in the searching process. The search will
     * not use the structures, whose key is the element of the array.
     * @param ids ID list.
     */
    public void setFilterIDNotList(int[] ids) {
        filterIDNotList = ids;
        // Marks the new list as unsorted, also when it is null.
        filterIDNotListSorted = false;
    }

    public static class DissimilarityMetrics {

        public String name = null;
        public String[] metricNames = null;
        public int[] numOfParam = null;
        /**
         * Names of the parameters of the dissimilarity metrics.
         */
        public String[] paramNames = null;
        public String[] paramRanges = null;
        public String[] paramDefault = null;
        public float[] defaultDissimilarityMetricThresholds;
        public String[] paramHelp = null;
        public int defaultMetricIndex = 0;
    }

    /**
     * Returns the dissimilarity metrics available for the given table,
     * or null for unsupported table types.
     */
    public static DissimilarityMetrics getDissimilarityMetrics(ConnectionHandler ch, String tableName) throws SQLException {
        // Table type 1 is described by ReactionFingerprint and types 0 and 2 by MetricsType. Any
        // other type gives null.
        tableName = TableInfo.getTableNameWithSchema(ch.getConnection(), tableName);
        DatabaseProperties dbProp = new DatabaseProperties(ch, false);
        int tableType = dbProp.getTableType(tableName);
        DissimilarityMetrics result = new DissimilarityMetrics();

        if (tableType == 1) {
            ReactionFingerprint rfp = new ReactionFingerprint();
            result.metricNames = rfp.getDissimilarityMetrics();
            result.defaultMetricIndex = rfp.getDefaultMetricIndex();
            result.defaultDissimilarityMetricThresholds = rfp.getDefaultDissimilarityMetricThresholds();
            result.name = rfp.getName();
            result.numOfParam = rfp.getDissimilarityMetricsParamNum();
            result.paramNames = rfp.getDissimilarityMetricsParamNames();
            result.paramRanges = rfp.getDissimilarityMetricsParamRanges();
            result.paramDefault = rfp.getDissimilarityMetricsParamDefault();
            result.paramHelp = rfp.getDissimilarityMetricsParamHelp();
        } else if (tableType == 0 || tableType == 2) {
            result = getMetricsFromMetricsType();
        } else {
            return null;
        }
        return result;
    }

    /**
     * Builds metric descriptions from MetricsType, leaving out its last constant. Each parameter
     * string must split on ':' into exactly 6 fields: parameter count, names, ranges, default,
     * default threshold and help. String.split drops trailing empty fields, so an empty help field
     * also fails the length check.
     */
    private static DissimilarityMetrics getMetricsFromMetricsType() {
        MetricsType[] metrics = MetricsType.values();
        // the last metric type is left out
        int metricNum = metrics.length - 1;
        String[] metricNames = new String[metricNum];
        int[] numOfParams = new int[metricNum];
        String[] paramNames = new String[metricNum];
        String[] paramRanges = new String[metricNum];
        String[] paramDefault = new String[metricNum];
        float[] defaultDissimilarityMetricThresholds = new float[metricNum];
        String[] paramHelp = new String[metricNum];

        for (int i = metricNum - 1; i >= 0; i--) {
            MetricsType mt = metrics[i];
            metricNames[i] = mt.toString();
            String paramStr = mt.getSimpleParamString();
            String[] paramStrV = paramStr.split(":");
            if (paramStrV.length != 6) {
                throw new IllegalArgumentException("Bad number of parameter description entries for metric:" + metricNames[i]);
            }
            try {
                numOfParams[i] = Integer.parseInt(paramStrV[0]);
                defaultDissimilarityMetricThresholds[i] = Float.parseFloat(paramStrV[4]);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Bad number format in the parameter description of metric: " + metricNames[i], ex);
            }
            paramNames[i] = paramStrV[1];
            paramRanges[i] = paramStrV[2];
            paramDefault[i] = paramStrV[3];
            paramHelp[i] = paramStrV[5];
        }
        DissimilarityMetrics result = new DissimilarityMetrics();
        result.name = "Chemical Hashed Fingerprint";
        result.defaultMetricIndex = 0;
        result.metricNames = metricNames;
        result.numOfParam = numOfParams;
        result.paramNames = paramNames;
        result.paramRanges = paramRanges;
        result.paramDefault = paramDefault;
        result.defaultDissimilarityMetricThresholds = defaultDissimilarityMetricThresholds;
        result.paramHelp = paramHelp;
        return result;
    }

    // Getters/setters for getting/setting information:
    public boolean isInfoToStdError() {
        return infoToStdError;
    }

    public void setInfoToStdError(boolean infoToStdError) {
        this.infoToStdError = infoToStdError;
    }
} // class JChemSearch
