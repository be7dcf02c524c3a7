package beldetia.jchem.db;
import beldetia.agent.ObjectSizeInfo;
import beldetia.agent.SizeInfoFactory;
import beldetia.clustering.chemistry.Fingerprint;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.InHouseDefaultParser;
import beldetia.descriptors.MDDBReader;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MetricsType;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.descriptors.SimilarityCalculator;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jchem.db.status.observers.JCSObserver;
import beldetia.jchem.db.status.observers.LogObserver;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.util.SubstitutionUtil;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.version.VersionInfo;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.screen.Similarity;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.handler.UnsupportedMoleculeException;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.DataSgroupComparator;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.RgDecompResults;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.TautomerUtil;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.Dumper;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import beldetia.util.FloatIntQuickSort;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import beldetia.util.Misc;
import beldetia.util.MolHandler;
import oracle.jdbc.driver.OracleConnection;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches structures in a JChem database table.
 */
public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    /**
     * Background runner for the asynchronous run modes: it calls search() and, on any throwable,
     * logs it, stores it as the search exception, marks the search stopped and passes the error to
     * the progressive queue. The finally block stops the queue on every path, so consumers blocked
     * in hasMoreHits or getNextHit are released after success and after an error alike.
     */
    private class SearchThread extends Thread {

        @Override
        public void run() {
            try {
                search();
            } catch (Throwable e) {
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
                exception = e;
                setProgressMessage("An error occured during query.");
                stopped = true;
                progressiveReturnArray.setError(e);
            } finally {
                progressiveReturnArray.stop();
            }
        }
    }

    /**
     * Shared, synchronized parser cache for Markush byte data, used by the single-threaded
     * database read path and by getMolecule; ABAS threads build their own per-thread instance
     * instead of sharing this one.
     */
    private static CDMarkushHandlerCache markushHandlerCache =
            new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                    CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    /**
     * Minimum number of enumerated queries before the intersected pre-screen is used;
     * doBeforeEnumScreening compares against the same value written as a literal.
     */
    private static final int BEFORE_ENUM_SCREEN_LIMIT = 4;

    /**
     * Statistics logger: at FINE level it turns on collection of the per-search summary in
     * infoToErrBuf, receives that summary, and also gets warnings about Markush rows that must be
     * read another way.
     */
    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");

    /**
     * Incident set taken from the observer at construction; the three error handlers at the end of
     * the class report unexpected, query-target and structure loading errors through it before
     * deciding whether to rethrow.
     */
    private final JCSIncidents incidents;

    private final JChemObserverImpl jchemObserverImpl;

    private static final Log log = LogFactory.getLog(JChemSearch.class);

    /**
     * Result table modes for setResultTableMode: 0 writes nothing, 1 drops and recreates an
     * existing table, and 2 appends to it; a missing table is created in modes 1 and 2.
     */
    public static final int NO_RESULT_TABLE = 0;
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;
    public static final int APPEND_TO_RESULT_TABLE = 2;
    /**
     * Ordering modes used in search1: 0 keeps the collection order, 1 sorts by id, 2 sorts
     * similarity hits by dissimilarity and others by id, 3 follows the caller's filter id list.
     */
    public static final int NO_ORDERING = 0;
    public static final int ORDERING_BY_ID = 1;
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    /**
     * Search rate counter shared by every instance, created lazily by checkLicense with a
     * one-minute window; peakSearchNum keeps the highest per-minute count seen, for the statistics
     * output.
     */
    static EventCounter eventCounter = null;
    static int peakSearchNum = 0;

    /**
     * Pool of table caches shared by every instance, keyed by getCacheHashKey; loadCache locks the
     * pool while it looks up, drops or creates a cache.
     */
    private static CachePool cachePool = new CachePool();

    /**
     * Query fingerprint in byte form, used by the Tanimoto calculation in getSimilarityFromRS;
     * fingerprintInInts is the int form used for screening and cache similarity, and
     * fingerprintNoRings the ring-free form handed to the cache screen.
     */
    byte[] fingerprint;
    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    /**
     * True when the query came from setQueryFingerprint; initSearchOptions then accepts only
     * similarity search and keeps queryInitialized across search type changes, so the supplied
     * fingerprint is not replaced by one generated from a structure.
     */
    private boolean querySetAsFingerprint;
    CombinedFingerprint cofp = null;
    int order = ORDERING_BY_ID_OR_SIMILARITY;
    /**
     * Fingerprint layout read in initTable: numberOfBits is the hashed fingerprint length,
     * cfpCount the ints holding it, structuralFPCount the extra structural key columns, and
     * fpCount = cfpCount + structuralFPCount the column count used by screening loops.
     */
    int numberOfBits;
    int numberOfOnes;
    int numberOfEdges;
    int fpCount;
    int cfpCount;
    int structuralFPCount;
    /**
     * Largest number of ids placed in one IN list when later column groups are screened locally in
     * getCandidates.
     */
    int batchSize = 500;
    /**
     * True until readQuery finds a query with atoms; an empty query makes duplicate search return
     * nothing and lets most other types return every target without screening.
     */
    boolean emptyQuery = true;
    boolean isMarkushQuery = false;
    boolean hashCodeScreeningForFull = false;
    /**
     * Emptiness of the query at the previous initChemTermFilter call; a change forces the filter
     * to be set up again because empty and non-empty queries filter through different objects.
     */
    Boolean prevEmptyQuery = null;
    boolean reactionTable = false;
    ReactionFingerprint reactionFingerprint = null;
    /**
     * Database capabilities read by initConnection; they decide whether screening SQL uses a
     * bitwise AND operator with bound parameters, a named AND function with values written into
     * the SQL, or no bitwise test in SQL at all.
     */
    boolean existsBitwiseAND = true;
    boolean existsBitwiseANDOperator = true;
    String nameOfBitwiseANDFunction = null;

    /**
     * Number of fingerprint columns read per local screening pass; init sets one entry equal to
     * half of fpCount (at least 1), so with fpCount 16 a single pass reads 8 columns.
     */
    int[] columnCountsAtScreenening = null;

    /**
     * Screening strategy flags computed at the start of getCandidates from the search type, hash
     * code use and whether a cache is present.
     */
    boolean isScreening;
    boolean isBitwiseScreening;
    boolean isBitwiseScreeningLocally;
    boolean isBitwiseScreeningLocallyUsingCache;
    boolean isSimilarityCheckingFromCache;
    boolean isHashScreening;

    /**
     * Cache of the current table, taken from the pool by loadCache and set to null at the end of
     * search1 and in initTable; null means structures are read from the database.
     */
    JChemCache sCache = null;

    /**
     * True when screenedVector holds cache indices instead of cd_ids; retrieveFinalizedIDs
     * converts them to ids before any id-based filtering or result handling.
     */
    private boolean isScreenedContainsIndices = false;
    ScreenedHandler screenedHandler;

    /**
     * Number of hits, kept in step with resultVector by addHit under the progressiveReturnArray
     * lock and later recomputed from finalResultVector after ordering and trimming.
     */
    int hits = 0;
    int currentId = -1;

    String message = "";
    /**
     * Limit flags set by addHit, checkMaxTime and the read loops; the worker loops poll them to
     * end early, and search1 uses maxResultCountReached to truncate the results.
     */
    boolean maxResultCountReached = false;
    boolean maxTimeReached = false;

    /**
     * Volatile because other threads read and write them: stopped tells isRunning whether a search
     * is active, and stopRequested, set by setRunning(false), is polled by every search loop.
     */
    volatile boolean stopped = true;
    volatile boolean stopRequested = false;

    /**
     * Hits of the current searchCore run; finalResultVector holds the final ids, collected across
     * all enumerated queries when the query is enumerated.
     */
    IntVector resultVector = null;
    IntVector finalResultVector = null;

    /**
     * Dissimilarities for similarity search, index-aligned with the id vector they accompany;
     * every reordering and filtering step in search1 moves ids and dissimilarities together.
     */
    FloatVector dissimVector = null;
    IntVector screenedVector;
    IntVector beforeEnumScreenedVector;

    /**
     * Candidates per queued batch for ABAS threads: 25 in general and 1 for Markush tables;
     * startABASThreads uses the same values written as literals.
     */
    static final int GENERAL_PACKAGE_SIZE = 25;
    static final int MARKUSH_PACKAGE_SIZE = 1;
    /**
     * Blocking queue that streams hit cd_ids to callers in progressive mode; addHit also uses it
     * as the lock that keeps hits and resultVector consistent across ABAS threads.
     */
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();

    long startTime = 0L;

    /**
     * When true, targets are parsed from the stored original structure column instead of the
     * cached SMILES; initTable ORs tautomer duplicate search into it.
     */
    boolean searchUsingOriginalTarget = false;

    /**
     * Statistics text built during a search; printSearchInfo writes it to the enabled outputs and
     * then empties it.
     */
    StringBuilder infoToErrBuf = new StringBuilder();

    String queryCxsmarts = "";

    /**
     * Time at which the ABAS threads are started; firstHitTime is measured from it, not from the
     * search start.
     */
    long screenAndAbasStartTime = 0L;
    Monitor screenMonitor = new Monitor();

    /**
     * Per-search counters and timings reset by search(); cachingTime is subtracted from the
     * reported search time.
     */
    int screenedCount = 0;
    long searchTime = 0L;
    long cachingTime = 0L;
    long firstHitTime = 0L;
    long filterQueryTime = 0L;

    /**
     * Set from the status bits of the cache load; either one makes search1 report stored structure
     * loading failures, and printSearchInfo uses both to choose between load, update and reload
     * wording.
     */
    boolean cacheLoaded = false;
    boolean cacheUpdated = false;

    private Connection con;
    private SearchThread searchThread;

    /**
     * Flags that let init() skip work on repeated searches; the setters and initSearchOptions
     * clear the relevant ones when their inputs change.
     */
    private boolean tableInitialized = false;
    private boolean tableNameInitialized = false;
    private boolean connectionInitialized = false;
    private boolean queryInitialized = false;
    private boolean filterInitialized = false;
    private boolean chemTermFilterInitialized = false;
    private boolean chemTermColumnsInitialized = false;

    /**
     * Statement reading the substituted chemical terms columns of one cd_id; searchInCache
     * prepares it, and ABAS threads execute it only while holding the JChemSearch lock because
     * they share it.
     */
    private PreparedStatement rowReaderPreparedStatement = null;
    private String rowReaderSQL = null;

    private FormulaSearch formulaSearch = null;

    /**
     * cd_ids returned by the filter query, in its row order; null when no filter query is set.
     * orderByFilter says whether that order must be kept for the results.
     */
    private IntVector filterVector = null;
    private boolean orderByFilter = false;
    private DatabaseProperties dbProp = null;
    /**
     * queryMode selects how readQuery sets queryModeBoolean, the flag passed to the structure
     * parser when the query is a string.
     */
    private int queryMode;
    private boolean queryModeBoolean;
    /**
     * Two option objects: callers edit publicSearchOptions, and initSearchOptions copies it into
     * searchOptions at each search start after comparing the two to decide which cached
     * initialisation is stale.
     */
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(SUBSTRUCTURE);
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions(SUBSTRUCTURE);
    private String whereClause = null;
    private int rdbms;
    /**
     * Chemical terms filter rewritten to read stored column values, and the table columns it
     * reads; both are set by initChemTermColumns when substitution applies.
     */
    private String modifiedfFilterExpression = null;
    private String[] substitutedCTColumns = null;
    private final String filterConfigFile = null;
    /**
     * Cartridge mode reads structures through the indexed table and column, joined to the
     * structure table by ROWID = RID.
     */
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    /**
     * cd_ids gathered during screening when match counts may include zero; an ABAS thread accepts
     * a screened target found here as a hit without matching, and getCandidates sorts the list for
     * binary search.
     */
    private IntVector nonHits = null;
    /**
     * Hash code of the query, bound as the cd_hash parameter in duplicate search and hash-screened
     * full search.
     */
    private int hash;

    private final HashCode hc = new HashCode();
    private String cacheError;
    /**
     * Cache settings passed to the pool in loadCache; -1 and 0 are the values used until a setter
     * is called.
     */
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 0.0;
    /**
     * Table validity timestamps: timeStamp is read for the current search, prevTimeStamp and
     * prevTableName hold the previous search's values for tableSettingsInvalid.
     */
    private String prevTimeStamp = null;
    private String prevTableName = null;
    private String timeStamp = null;
    /**
     * timeout is in seconds; lastCheck is refreshed by isRunning and at search start, and
     * checkTimeout fails an asynchronous search when nobody polled for longer than the timeout.
     */
    private int timeout = 0;
    private volatile long lastCheck = 0L;

    /**
     * All scored ids and their dissimilarities for similarity search, index-aligned; they are
     * filled only when non-hits are requested and become the candidate set for the non-hit step.
     */
    private IntVector allDissimID = null;
    private FloatVector allDissimDissim = null;

    /**
     * Worker count, set from the available processors in the constructor; 16 stays when the
     * processor count cannot be queried.
     */
    private static final int DEFAULT_THREADS = 16;
    private int threadsCount = 16;

    private SimilarityThread[] simThread;
    private ABASThread[] thread;

    /**
     * Per-thread searchers, evaluators, contexts and standardizers indexed by thread number; each
     * ABAS thread uses only its own slot, and the single-threaded database path uses slot 0.
     */
    MolSearch[] molSearch;
    private Evaluator[] evaluator;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer;

    /**
     * Per-thread hit lists of the similarity threads, merged by checkSimilarityFromCache after
     * joining.
     */
    private IntVector[] simScreened;
    private FloatVector[] simDissimVector;
    private int threadPriority;
    private PreparedStatement pstmtForSmilesRead;
    /**
     * When true the screening statement is kept open and reused for identical SQL; otherwise
     * getScreenedInBatch closes it after each batch.
     */
    private boolean usePreparedStatements;
    private PreparedStatement pstmtForScreening;
    private String pstmtSQLForScreening;
    /**
     * Set by getFingerprint when the query reduces to a structural key; a substructure search with
     * such a query needs no atom matching when no further filters apply.
     */
    private boolean queryIsStructuralKey;
    /**
     * isEnumeratedSearch says the query is searched as a set of enumerated queries,
     * enumeratedFeatures is the enumeration option mask, and enumCount counts the queries
     * processed.
     */
    private boolean isEnumeratedSearch;
    private long regCode;
    private int enumeratedFeatures;
    private int enumCount;
    /**
     * True when an empty query returns every target and no chemical terms filter applies;
     * screening SQL then gets no conditions and no licence count is taken.
     */
    private boolean everyTargetIsHit;

    /**
     * Empty-query return-all: screening is replaced by listing all candidates, set by
     * checkNoScreenReturnAll.
     */
    private boolean noScreenReturnAll;
    /**
     * True when the chemical terms filter was rewritten to read stored columns; ABAS threads then
     * read those columns per candidate.
     */
    private boolean chemicalTermsSubstitution;

    private static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";

    /**
     * Absolute stereo setting for query and target, chosen in initTable from the search option or
     * the table.
     */
    private boolean absStereoMode;
    /**
     * Final hit ids and their dissimilarities, published at the end of search1; both are null
     * until a search completes.
     */
    int[] results;
    float[] dissimilarityResults;
    private String queryStructure;
    private Molecule queryMolecule;
    private Molecule queryMol;
    private Molecule originalQuery;
    private String structureTable;
    private int tableType;
    /**
     * Tautomer duplicate search state: whether it is active, whether it compares the original
     * query instead of its generic tautomer, whether the table supports it, and the protection
     * flags from the table.
     */
    private boolean tautomerDuplicateSearch;
    private boolean tautomerDupSearchUsesOrigQuery;
    private boolean tautomerDuplicateSearchTable;
    private boolean genericTautomerProtectsChirality;
    private boolean switchOffAllProtectionsForTDF;
    private boolean markushTable;
    /**
     * Caller id lists; init sorts filterIDList and filterIDNotList in place for binary search,
     * while origFilterIdList keeps the caller order for ORDERING_BY_FILTER_ID_LIST.
     */
    private int[] filterIDList;
    private int[] origFilterIdList;
    private int[] filterIDNotList;

    private boolean filterIDListSorted;
    private boolean filterIDNotListSorted;

    private final String filterTable = "";
    private final boolean deleteFilterTableWhenReady = false;

    private String resultTable;
    private int resultTableMode;
    private boolean infoToStdError;
    private boolean firstEnumeratedStructure;

    private ConnectionHandler connectionHandler;

    private boolean standardizationDisabled;

    /**
     * Values supplied from inside the package; each is used once by its consumer and then cleared,
     * so it applies to a single query initialisation.
     */
    Integer preCalculatedHashCode;
    Molecule preCalculatedGenericTautomer;
    byte[] preCalculatedSmiles;
    boolean preCalculatedSmilesSet;
    byte[] smiles;

    /**
     * Run modes: 0 runs in the calling thread, 1 runs in a background thread, 2 also streams hits
     * through the progressive queue as they are found.
     */
    public static final int RUN_MODE_SYNCH_COMPLETE = 0;
    public static final int RUN_MODE_ASYNCH_COMPLETE = 1;
    public static final int RUN_MODE_ASYNCH_PROGRESSIVE = 2;

    private int runMode;
    private String licenseEnvironment;
    private boolean stopRecorded;

    /**
     * Worker doing atom-by-atom matching of screened candidates. Thread 0 first runs the cache
     * screen, which fills the shared queue, while the other threads already wait on it; every
     * thread then takes batches of (cd_id, index) pairs until the poison batch arrives, parses the
     * cached target, matches it with its own MolSearch and records hits. Targets the cache cannot
     * supply are collected in noSmiles for a later database pass.
     */
    private final class ABASThread extends Thread {
        /**
         * Cleared by halt; the main loop checks it before each candidate.
         */
        private volatile boolean canRun;

        private final int threadNum;

        private Molecule dbMol = null;
        private final CxsmilesImport cxsmis;
        private IntVector screenedCandidate = null;
        private ScreenedQueueHandler sqh = null;
        private IntVector noSmiles = null;
        private int[] fp;
        private int[] fp_noRing;
        private boolean forFullSearch;
        /**
         * Current batch from the shared queue and the read position in it; a batch holds
         * alternating cd_id and cache index values, and the poison array marks the end of the
         * queue.
         */
        private ArrayBlockingQueue<int[]> screened = null;
        private int screenIndex = 0;
        private int[] screenedBatch = null;
        private final int[] poison;


        /**
         * Constructor
         *
         * @param threadNum                the thread ID
         * @param priority                 the thread priority
         * @param screenedCandidate        a vector of screened indicies
         * @param sqh                      a screenedQueueHandler object
         * @param noSmiles                 collects the IDs whose structure has to be retrieved later
         * @param fingerprintInInts        the query fingerprint
         * @param fingerprintNoRings       the query fingerprint without ring bits
         * @param hashCodeScreeningForFull if hash code is used for a full search
         */
        public ABASThread(int threadNum, int priority,
                          IntVector screenedCandidate, ScreenedQueueHandler sqh,
                          IntVector noSmiles, final int[] fingerprintInInts,
                          final int[] fingerprintNoRings, boolean hashCodeScreeningForFull) {
            // Stores the shared inputs; the queue and poison marker come from the handler, so
            // every thread built with the same handler consumes the same queue.
            this.threadNum = threadNum;
            this.screenedCandidate = screenedCandidate;
            this.sqh = sqh;
            this.noSmiles = noSmiles;
            this.fp = fingerprintInInts;
            this.fp_noRing = fingerprintNoRings;
            this.forFullSearch = hashCodeScreeningForFull;
            this.screened = sqh.getScreenedQueue();
            final int[] poison = sqh.getPoison();
            this.poison = poison;

            // Each thread has its own CXSMILES importer, so parsing shares no parser object across
            // threads.
            this.cxsmis = new CxsmilesImport();
            cxsmis.setOptions("c");

            this.setPriority(priority);
            this.canRun = true;
        }

        /**
         * Returns the cache index of the next candidate and writes its cd_id into cd_id[0], or
         * returns -1 once the poison batch arrives. A new batch is taken, blocking, when the
         * current one is used up. With chemical terms substitution the row's substituted column
         * values are appended to chemTermData in column order.
         */
        private int getNextIndex(int[] cd_id, ArrayList chemTermData) throws SQLException, InterruptedException {
            if(screenedBatch == null || (screenIndex >= screenedBatch.length)) {
                screenedBatch = screened.take();
                screenIndex = 0;
            }
            // Identity comparison: only the shared poison array ends the loop, so any other batch,
            // even an empty one, is data.
            if (screenedBatch == poison) {
                return -1;
            }
            // An empty batch yields cd_id -1, which the caller skips; moving screenIndex past
            // length 0 makes the next call take a fresh batch.
            if (screenedBatch.length == 0) {
                screenIndex++;
                cd_id[0] = -1;
                return 0;
            } else {
                // Pairs are read two values at a time; e.g. batch {17, 3, 42, 8} gives cd_id 17
                // with index 3, then cd_id 42 with index 8.
                cd_id[0] = screenedBatch[screenIndex++];
                int idx = screenedBatch[screenIndex++];
                if (log.isTraceEnabled()) {
                    log.trace("getNextIndex in ABASThread");
                    log.trace("cd_id[0] " + cd_id[0]);
                    log.trace("idx: " + idx);
                }

                if (chemicalTermsSubstitution) {
                    try {
                        // The prepared statement is shared by all ABAS threads, so binding,
                        // execution and reading happen under the search object's lock.
                        synchronized (JChemSearch.this) {
                            if (log.isTraceEnabled()) {
                                log.trace("chemicalTermsSubstitution is requested in ABAS thread");
                                log.trace("sql statement: " + rowReaderSQL);
                                log.trace("usin cd_id on the first place: " + cd_id[0]);
                            }

                            rowReaderPreparedStatement.setInt(1, cd_id[0]);
                            final ResultSet rs = rowReaderPreparedStatement.executeQuery();
                            boolean found = rs.next();
                            if (found) {

                                // Values are added in the order of substitutedCTColumns;
                                // isMatching stores value x under the property
                                // detected_CT_column_x.
                                if (substitutedCTColumns != null) {
                                    for (int j = 0; j < substitutedCTColumns.length; j++) {
                                        chemTermData.add(rs.getObject(j + 1));
                                    }
                                }
                            }
                            rs.close();
                        }
                    } catch (SQLException e) {
                        // The handler rethrows when halting applies, and the original SQLException
                        // is then propagated; otherwise the error is logged and the candidate is
                        // matched without the missing values.
                        try {
                            handleUnexpectedError(e);
                            if (log.isErrorEnabled()) {
                                log.error(e);
                            }
                        } catch (Exception ex) {
                            throw e;
                        }
                    }
                }
                return idx;
            }
        }

        /**
         * Stops this worker cooperatively: the main loop checks canRun before each candidate, and
         * its MolSearch is asked to stop a match in progress.
         */
        public void halt() {
            if (log.isDebugEnabled()) {
                log.debug("Abas thread halt is requested.");
            }
            canRun = false;
            molSearch[threadNum].stop();

        }

        /**
         * Main loop of a worker; thread 0 screens first, then every thread matches candidates
         * until the queue ends or a stop condition is raised, and any fatal error or stop halts
         * all workers.
         */
        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Start of ABAS#" + threadNum + ": "
                        + (System.currentTimeMillis() - startTime));
            }
            int count = 0;
            int id = 0;
            boolean stopOthers = false;
            boolean matchCountIncludesZero = false;
            final int sType = searchOptions.getSearchType();
            // A per-thread Markush parser cache is built only for Markush tables, since only they
            // parse cd_markush data here.
            final CDMarkushHandlerCache markushHandlerCache;
            if (markushTable) {
                markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                        CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);
            } else {
                markushHandlerCache = null;
            }
            // search types 1, and 2 with a structural key query, need no atom-by-atom check without further filters
            final boolean isABASNotNeeded = (sType == NO_ABAS
                    || (queryIsStructuralKey && sType == SUBSTRUCTURE))
                    && searchOptions.getChemTermsFilter() == null && formulaSearch == null;
            try {
                // When zero matches count as a hit, targets recorded in nonHits are accepted
                // without matching, as checked below.
                if (searchOptions.getMatchCountOptions() != null) {
                    matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
                }
                final int[] cd_id = new int[1];
                int hitIdentifierInList = -1;
                // Only thread 0 screens; it produces candidates into the shared queue while the
                // other threads are already waiting to consume them.
                if (threadNum == 0) {
                    screenedHandler.setValid(true);
                    screenMonitor.start();
                    try {
                        // Markush tables are screened even with no candidates listed; for other
                        // tables an empty list queues nothing, and the handler is still closed in
                        // the finally block.
                        if (!screenedCandidate.isEmpty() || markushTable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Table found, launching screen:");
                                log.debug(markushTable ? "Markush screen" : "Structure screen");

                            }
                            // Similarity candidates are already screened by similarity, not by
                            // the substructure fingerprint test.
                            if (sType == SIMILARITY) {
                                sCache.acceptAllScreenCandidates(screenedCandidate, isScreenedContainsIndices,
                                        sqh, false);
                            } else {
                                // Hands both query fingerprints, the query, the options and
                                // nonHits to the cache, which puts the candidates passing its
                                // screen onto the queue; isScreenedContainsIndices tells it how to
                                // read screenedCandidate.
                                sCache.putScreenedToQueue(fp, fp_noRing, molSearch[threadNum].getQuery(),
                                        searchOptions, forFullSearch, screenedCandidate, isScreenedContainsIndices,
                                        nonHits, sqh);
                            }
                        }
                    } catch (DatabaseSearchException dbse) {
                        // A screening failure is reported; when halting does not apply, matching
                        // continues with whatever had been queued.
                        handleUnexpectedError(dbse);
                    } finally {
                        screenMonitor.stop();

                        // Closing in finally runs on every path, and the ids the handler screened
                        // are added to the unique screened set used by the screened-count getters.
                        sqh.close();
                        screenedHandler.addUniqueScreened(sqh.getScreenedIDs());
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("End of screening in ABAS#" + threadNum + ": "
                                + (System.currentTimeMillis() - startTime));
                    }
                }


                if (log.isDebugEnabled()) {
                    log.debug("Screen completed");
                }
                // Runs until the queue ends or any stop condition is raised by this or another
                // thread.
                while (canRun && !stopRequested && !maxTimeReached && !maxResultCountReached) {
                    count++;
                    // The timeout is checked only every 100 candidates, keeping the poll cheap.
                    if (count % 100 == 0) {
                        checkTimeout();
                    }

                    // A fresh list per candidate, filled by getNextIndex, and only when chemical
                    // terms substitution is active.
                    ArrayList ctData = chemicalTermsSubstitution ? new ArrayList() : null;
                    int idx = getNextIndex(cd_id, ctData);
                    if (idx == -1) {
                        break;
                    }
                    if (cd_id[0] == -1) {
                        continue;
                    }
                    id = cd_id[0];
                    currentId = id;
                    // When the screened list holds cache indices, hits are keyed by idx; otherwise
                    // they are keyed by cd_id. nonHits holds cd_ids.
                    hitIdentifierInList = isScreenedContainsIndices ? idx : id;
                    boolean enumeration = false;

                    // Skips matching when screening alone decides: no-ABAS search, a structural
                    // key substructure query without chemical terms or formula filters, or a
                    // target in nonHits when zero matches count as a hit.
                    if (isABASNotNeeded
                            || (matchCountIncludesZero
                            && nonHits.indexOfWithBinarySearch(id) != -1)) {
                        // no atom-by-atom search needed, the screened target is a hit
                        addHit(hitIdentifierInList, id);
                        continue;
                    }
                    try {
                        // A missing or empty cached string means the cache holds no SMILES for
                        // this target; Markush tables then fall back to the binary cd_markush
                        // data, other tables defer the target to the database pass.
                        String dbMolString = sCache.getStructureString(idx);
                        if (dbMolString == null || "".equals(dbMolString)) {
                            if (markushTable) {
                                byte[] markush = sCache.getStructureStringInBytes(idx);
                                if (markush == null) {
                                    infoLogger.warning("cd_markush is null in Markush table,\nstructure with ID " + id +
                                            " will be retrieved from cd_structure.");
                                    retrieveLater(id);
                                    continue;
                                } else {
                                    if (markushHandlerCache == null) {
                                        throw new IllegalStateException("Internal error in markush table handling");
                                    }
                                    final CDMarkushFromDB markushFromDB = markushHandlerCache
                                            .parseWithCompatibleHandler(markush);
                                    // An unsearchable Markush throws; the catch below reports it
                                    // as a query-target error for this id.
                                    if (!markushFromDB.isSearchable()) {
                                        infoLogger.warning("Structure with ID " + id + " is not searchable.");
                                        throw new IllegalArgumentException("Structure is not searchable.");
                                    } else {
                                        dbMol = markushFromDB.getSupergraph();
                                        // The byte reference is dropped once the supergraph is
                                        // built, so a large Markush record need not stay
                                        // reachable.
                                        markush = null;
                                    }
                                }
                            } else {
                                retrieveLater(id);
                                continue;
                            }
                        } else {
                            // Ordinary tables hold CXSMILES, parsed into an RgMolecule with
                            // ambiguous aromatic valence ignored; query tables (type 4) hold
                            // CXSMARTS, with several enumerated forms joined by the separator when
                            // present.
                            if (tableType != 4) {
                                dbMol = new RgMolecule();
                                dbMol.setValenceCheckState(MoleculeGraph.ValenceCheckState.AMBIGUOUS_AROMATIC_ATOMS_IGNORED);
                                cxsmis.readMol(dbMolString, dbMol);
                            } else {
                                if (dbMolString.indexOf(JChemCache.SMARTS_SEPARATOR) != -1) {
                                    enumeration = true;
                                } else {
                                    dbMol = MolImporter.importMol(dbMolString, "cxsmarts:c");

                                }
                            }
                        }
                        boolean matching = false;
                        if (log.isTraceEnabled()) {
                            log.trace(String.format("Thread %d performs search", threadNum));
                        }
                        if (enumeration) {
                            matching = isMatchingEnumQueryTable(dbMolString, threadNum, true, id, ctData);
                        } else {
                            matching = isMatching(dbMol, threadNum, true, id, ctData);
                        }

                        if (log.isTraceEnabled()) {
                            log.trace(String.format("Thread %d search done", threadNum));
                        }
                        if (matching) {
                            addHit(hitIdentifierInList, id);
                        }
                        // For Markush tables a fresh target object is used for the next candidate,
                        // so the previous supergraph is not kept referenced.
                        if (markushTable) {
                            dbMol = new RgMolecule();
                            dbMolString = null;
                        }
                    } catch (Exception e) {
                        final Molecule qMol = molSearch[threadNum].getQuery();
                        handleQTCError(qMol != null ? exportToMrv(qMol) : "", e, id, idx);
                    } finally {
                        // The time limit is checked after each candidate, whether it matched,
                        // failed or threw.
                        checkMaxTime();
                    }
                }
            } catch (Throwable e) {
                exception = e;
                setProgressMessage("An error occured during ABAS");
                stopOthers = true;
                log.error("Error during ABAS in table \"" + structureTable
                        + "\" for cd_id: " + id, e);
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug("End of ABAS in thread: " + threadNum + " time: "
                            + (System.currentTimeMillis() - startTime));
                }

                // A stop request or a reached limit also halts every worker, this one included, so
                // the others do not keep taking batches.
                if (stopRequested || maxTimeReached
                        || maxResultCountReached) {
                    stopOthers = true;
                }
                if (stopOthers) {
                    for (int x = 0; x < thread.length; x++) {
                        thread[x].halt();
                    }
                }
            }
        }

        /**
         * noSmiles is shared by all ABAS threads, so additions lock it; these ids are searched
         * again from the database after every thread has finished.
         */
        private void retrieveLater(final int id) {
            synchronized (noSmiles) {
                noSmiles.addElement(id);
            }
        }
    }


    // ---- Constructors and settings.
    private final class SimilarityThread extends Thread {

        public volatile boolean canRun = true;
        public IntVector screened = null;
        public FloatVector dissimVector = null;
        public int counter = 0;

        public int limit = 0;

        /**
         * Advances counter to the next position with a live cache entry, skipping filter ids
         * absent from the cache and cache slots whose id is -1, and returns the cache index with
         * the cd_id in cd_id[0]; returns -1 at limit. For example, with counter 10, limit 12 and
         * slot 10 holding id -1, slot 11 is returned.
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
         * Stops this worker cooperatively; the loop checks canRun before the next target.
         */
        public void halt() {
            canRun = false;
            if (log.isDebugEnabled()) {
                log.debug("Similarity thread halt is requested.");
            }
        }

        /**
         * Scores every target in its slice, records hits at or under the threshold, and on error
         * or stop halts all similarity threads.
         */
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
                // fp_int receives a target's similarity descriptor as ints and fp_bytes the
                // reaction fingerprint as bytes, both sized from fpCount.
                int[] fp_int = new int[fpCount];
                byte[] fp_bytes = new byte[4 * fpCount];
                SimilarityCalculator<int[]> simCalc = null;
                String metricStr = searchOptions.getDissimilarityMetric();
                int metricIndex = 0;
                // Reaction tables use the reaction fingerprint's metric index, the default or the
                // one named in the options; molecule tables build a SimilarityCalculator only when
                // a metric is named, and otherwise Tanimoto is computed inline below.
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
                        // The metric string carries its parameters; parse and similarity errors
                        // become IllegalArgumentException, which the outer catch stores as the
                        // search exception.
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

                // The loop does not check maxResultCountReached; the result limit is applied later
                // in search1 after sorting.
                while (canRun && !stopRequested && !maxTimeReached) {
                    count++;
                    if (count % 100 == 0) {
                        checkTimeout();
                    }
                    boolean hit = false;
                    float dissimilarity = 0;
                    idx = getNextIndex(cd_id);
                    if (idx == -1) {
                        return;
                    }
                    id = cd_id[0];

                    if (reactionTable) {
                        // The first 4 * cfpCount bytes of the cached descriptor are copied into a
                        // separate array for the reaction fingerprint parser.
                        byte[] r_fp = new byte[cfpCount * 4];
                        sCache.getSimilarityDescritporInBytes(idx, fp_bytes);
                        System.arraycopy(fp_bytes, 0, r_fp, 0, cfpCount * 4);
                        ReactionFingerprint databaseRFP = new ReactionFingerprint();
                        // The target fingerprint takes the query's parameters, which initTable set
                        // from the table's bit count, bond count and length.
                        databaseRFP.setParameters(reactionFingerprint.getParameters());
                        databaseRFP.fromData(r_fp);

                        dissimilarity = reactionFingerprint.getDissimilarity(databaseRFP, metricIndex);
                    } else {
                        sCache.getSimilarityDescriptor(idx, fp_int);
                        double similarity = 0;
                        if (simCalc == null) {
                            // Tanimoto
                            int ac = 0;
                            int oc = 0;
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
                            // Two fingerprints with no bits set count as identical: similarity 1
                            // and dissimilarity 0.
                            if (oc == 0) {
                                similarity = 1.0;
                            } else {
                                // e.g. 6 bits set in both out of 8 set in either gives similarity
                                // 0.75 and dissimilarity 0.25.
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
                        synchronized (allDissimID) {
                            allDissimID.addElement(id);
                            allDissimDissim.addElement(dissimilarity);
                        }
                    }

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
 // class SearchThread

    /**
     * Creates a JChemSearch instance that reports incidents to the class logger.
     */
    public JChemSearch() {
        this(new LogObserver(log, JCSIncidents.class), null);
    }


    /**
     * Cartridge variant: searches through the given indexed table and column and reports incidents
     * to the class logger.
     */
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
     * Sets cartridge mode, in which structure reads join the indexed table on its ROWID to the
     * structure table's RID column.
     */
    public JChemSearch(String indexedTable, String indexedColumn, IncidentsObserver<JCSIncidents> observer) {
        this(observer, null);
        cartridgeMode = true;
        cartridgeIndexedTable = indexedTable;
        cartridgeIndexedColumn = indexedColumn;
    }


    /**
     * Package constructor that reports incidents to the class logger and passes the given observer
     * to the caches this search creates.
     */
    JChemSearch(JChemObserver jchemObserver) {
        this(new LogObserver(log, JCSIncidents.class), jchemObserver);
    }


    /**
     * Sets the worker count from the available processors, raising 1 to 2, resets all search state
     * to its defaults, takes the incident set from the observer, which must not be null, and wraps
     * the cache observer. If the processor query fails, the field default of 16 stays.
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
        resultTableMode = NO_RESULT_TABLE;
        infoToStdError = false;

        firstEnumeratedStructure = true;

        standardizationDisabled = false;
        preCalculatedSmiles = null;
        smiles = null;
        runMode = RUN_MODE_SYNCH_COMPLETE;
        licenseEnvironment = "";

        if (observer == null) {
            throw new IllegalArgumentException("IncidentsObserver cannot be null.");
        } else {
            incidents = observer.getIncidentsSet();
        }
        // This observer wrapper is handed to each cache the pool creates for this searcher in
        // loadCache.
        jchemObserverImpl = JChemObserverImpl.create(jchemObserver);

        // At debug level the JVM properties, memory figures and version strings are logged once
        // per instance.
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


    /**
     * Version summary used only in the debug output of the constructor.
     */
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
        queryMolecule = null;

        this.queryStructure = queryStructure;
        // An empty string is stored as null, so it reads as an empty query in readQuery.
        if (this.queryStructure != null && this.queryStructure.equals("")) {
            this.queryStructure = null;
        }
        // Clearing queryInitialized makes the next search read and prepare the query again;
        // clearing querySetAsFingerprint allows structure search types again.
        queryInitialized = false;
        querySetAsFingerprint = false;
    }


    /**
     * Sets the query structure or reaction from a Molecule object.
     *
     * @param queryMol object representing the structure or reaction of the query.
     */
    public void setQueryStructure(Molecule queryMol) {
        // The Molecule takes precedence over any structure string; readQuery works on a clone, so
        // standardization does not modify the caller's object.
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
        // The same array serves as both the full and the ring-free fingerprint and is stored by
        // reference; setting queryInitialized makes search skip readQuery and initQuery, so the
        // fingerprint is used as given.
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


    public void setStructureTable(String structureTable) {
        // Clearing these flags makes the next init resolve the schema-qualified name and reload
        // table metadata and chemical terms columns.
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
        // Message of the last failed cache load, set by loadCache; successful loads leave it
        // unchanged.
        return cacheError;
    }


    public static Hashtable<String, Long> getCachedTables() {
        // Lists the tables currently held by the shared cache pool.
        return cachePool.getCachedTables(true);
    }


    /**
     * Sets the list of IDs to use in the searching process. The search will only use those
     * structures for searching, whose key is the element of the array.
     *
     * @param ids ID list.
     */
    public void setFilterIDList(int[] ids) {
        // The array is kept by reference and sorted in place by init, so the caller's array gets
        // reordered; the clone keeps the caller's order for ORDERING_BY_FILTER_ID_LIST. Passing
        // null leaves the previous clone as it was.
        filterIDList = ids;
        if (ids != null) {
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
        // Also kept by reference and sorted in place by init before use.
        filterIDNotList = ids;
        filterIDNotListSorted = false;
    }


    /**
     * Description of the metrics a table supports; the arrays are parallel, entry i describing
     * metricNames[i], and defaultMetricIndex points into them.
     */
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
        // Reaction tables (type 1) get the reaction fingerprint's metrics, table types 0 and 2 the
        // hashed fingerprint metrics from MetricsType, and any other type yields null.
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
     * Each metric's simple parameter string must split on ':' into exactly six fields: parameter
     * count, names, ranges, default, default threshold and help text. For example
     * '1:name:range:default:0.5:help' gives one parameter and threshold 0.5.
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
            // A wrong field count or an unparsable number raises IllegalArgumentException naming
            // the metric.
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

    // ---- Running the search.
    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }


    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        // The connection is taken now, and clearing connectionInitialized makes the next search
        // reread database properties, bitwise capabilities and the database type.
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
        // The caller's settings are copied into a fresh object through clonecopy, so later edits
        // to the caller's object do not affect this searcher; they take effect only when the next
        // search copies them again in initSearchOptions.
        this.publicSearchOptions = new JChemSearchOptions(SUBSTRUCTURE);
        options.clonecopy(publicSearchOptions);
    }


    /**
     * Gets the search options.
     * In order to set the options you should use {@link #setSearchOptions(JChemSearchOptions)}
     *
     * @return the search option.
     */
    public JChemSearchOptions getSearchOptions() {
        // Returns the live public options object; edits to it are picked up by initSearchOptions
        // at the next search.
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
        // Passed to the shared cache pool in loadCache; -1 leaves the pool's own setting.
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
        // Values below 1 select the processor count, with 16 when it cannot be queried; a single
        // worker is raised to 2.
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
        // Nulling the array makes initThreads rebuild the worker and MolSearch arrays with the new
        // size on the next search.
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
        if (threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("Priority out of range : " + threadPriority);
        }
        this.threadPriority = threadPriority;
    }


    public int getResult(int index) {
        // -1 before any search has completed or after cleanResults; an out-of-range index throws.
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
        // Only meaningful after a similarity search; otherwise the array is null.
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
        // hits is reset at search start and grows as hits are found, so during an asynchronous run
        // this reports the running count.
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


    public boolean isRunning() {
        // Besides reporting the state, each call refreshes lastCheck, which keeps checkTimeout
        // from aborting an asynchronous search while a caller keeps polling.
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
        // Stopping is cooperative: stopRequested is polled by the worker loops, which then halt
        // each other; it is set only when a background search thread has been created.
        if (!running && isRunning()) {
            exception = null;
            if (searchThread != null) {
                stopRequested = true;
            }
        } else if (running && !isRunning()) {
            // stopped is cleared before the search starts, so isRunning reports true at once, even
            // before a background thread gets to run.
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
            // Synchronous mode runs in the caller's thread and returns when done; the other modes
            // start SearchThread, and progressive mode first opens the hit queue so consumers can
            // wait on it.
            if (runMode == RUN_MODE_SYNCH_COMPLETE) {
                search();
            } else {
                if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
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
        // Drops every cached table; later searches load them again through loadCache.
        cachePool.clear();
    }


    public int getScreenedCount() {
        return getScreenedCountTotal();
    }


    public int getScreenedCountUnique() {
        // screenedHandler is created in search1, so the screened-count getters work only after a
        // search has started.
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
        // Total time recorded by the screen monitor; for similarity search search1 sets it to the
        // whole search time.
        return screenMonitor.getTotalTime();
    }


    public long getFirstHitTime() {
        return firstHitTime;
    }



    void setStandardizationDisabled(boolean newValue) {
        standardizationDisabled = newValue;
    }


    void setPreCalculatedHashCode(int hashCode) {
        // Used once by getHashCode instead of computing the hash; while set, getFingerprint also
        // skips fingerprint generation.
        preCalculatedHashCode = hashCode;
    }


    void setPreCalculatedGenericTautomer(Molecule m) {
        // Used once by getGenericTautomerOfQuery instead of computing the tautomer.
        preCalculatedGenericTautomer = m;
    }


    void setPreCalculatedSmiles(String smi) {
        // Marks a SMILES as supplied even when it is null; getSmiles then returns it once without
        // generating one.
        try {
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
        // While a search runs, the elapsed time since its start; afterwards the recorded search
        // time, which excludes cache loading.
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
        // Returns the last caching time, but only when the pool holds a cache for this table; the
        // key needs the database properties, so this works only after a search has initialised the
        // connection.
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
        // Uses the cache's own size figure instead of measuring the object graph, converted to
        // megabytes.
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
        // Measures the deep object size of the cache with the best size implementation the factory
        // offers.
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
        // Reports 1 when no enumeration took place.
        return enumCount > 0 ? enumCount : 1;
    }


    /**
     * Compares the caller's options with those of the previous search and clears only the init
     * flags whose inputs changed, then copies the public options into searchOptions. For example,
     * switching from substructure to similarity search invalidates the connection setup, the query
     * (unless given as a fingerprint) and the chemical terms filter.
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
        // A fingerprint-only query has no structure to match, so only similarity search is
        // accepted.
        if(querySetAsFingerprint) {
            if(publicSearchOptions.getSearchType() != SIMILARITY) {
                throw new IllegalArgumentException("With the query is set as fingerprint, only similarity search is accepted");
            }
        }
        if (publicSearchOptions.getSearchType() != searchOptions.getSearchType()) {
            connectionInitialized = false;
            queryInitialized = querySetAsFingerprint;
            chemTermFilterInitialized = false;
        }
        if(publicSearchOptions.getTautomerSearch() != searchOptions.getTautomerSearch()) {
            // The parsing query flag chosen in readQuery depends on tautomer search, so a change
            // requires reading the query again.
            queryInitialized = false;
        }
        publicSearchOptions.clonecopy(searchOptions);
    }


    /**
     * Resets per-search state, copies options, reads the query when needed, runs search1 and
     * optionally writes the result table; stopped is set in finally so isRunning turns false even
     * on failure.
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
            if (resultTableMode != NO_RESULT_TABLE) {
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
        boolean exists = existsResultTable();
        if (exists) {
            if (resultTableMode == CREATE_OR_REPLACE_RESULT_TABLE) {
                dropResultTable();
                createResultTable();
            }
        } else {
            createResultTable();
        }

        String sql = "INSERT INTO " + resultTable + " (" + "cd_id"
                     + (searchOptions.getSearchType() == SIMILARITY ? ", similarity " : "")
                     + ") VALUES (?" + (searchOptions.getSearchType() == SIMILARITY ? ",?" : "") + ")";
        boolean prevAutoCommit = con.getAutoCommit();
        try {
            if (prevAutoCommit && rdbms != 7) {
                con.setAutoCommit(false);
            }
            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                for (int i = 0; i < getResultCount(); ++i) {
                    pstmt.setInt(1, results[i]);
                    if (searchOptions.getSearchType() == SIMILARITY) {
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
               + tc.getLocalTypeByCode(Types.INTEGER)
               + " NOT NULL PRIMARY KEY";
        if (searchOptions.getSearchType() == SIMILARITY) {
            sql += ", similarity " + tc.getLocalTypeByCode(Types.FLOAT)
                   + " NOT NULL";
        }
        sql += ")";

        Statement stmt = con.createStatement();
        try {
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
        if (searchOptions.getSearchType() == SIMILARITY) {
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
        // Core flow of one search after the query is read: initialisation, licence and rate check,
        // cache loading, choosing between descriptor screening, the normal pipeline and
        // enumeration, then non-hit inversion, ordering, filter ordering, truncation and
        // publishing of results; the finally block records times, prints statistics and releases
        // the cache.
        init();	//Initializes the objects needed for the actual search.
        // The licence and rate check run after init because they need the search type,
        // everyTargetIsHit and the database properties.
        checkLicense();
        // Starts the timeout window from now.
        lastCheck = System.currentTimeMillis();
        cacheLoaded = cacheUpdated = false;

        // The cast fails for other drivers and the failure is ignored, so only connections
        // supporting row prefetch are affected.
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
            String searchTypeName = (searchOptions.getSearchType() == SIMILARITY)&&(searchOptions.getDescriptorName()!=null)?"MD ":"";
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

        // An empty duplicate query matches nothing: an empty result is returned without loading
        // the cache.
        if (emptyQuery && searchOptions.getSearchType() == DUPLICATE) {
            results = new int[0];
            searchTime = System.currentTimeMillis() - startTime;
            screenMonitor.reset();
            printSearchInfo();
            return;
        }

        // Vectors are presized to the maximum result count, or 10000 when there is no limit (0).
        int maxResultCount = searchOptions.getMaxResultCount();
        int predictedSize = maxResultCount == 0 ? 10000 : maxResultCount;
        finalResultVector = new IntVector(predictedSize);
        dissimVector = searchOptions.getSearchType() == SIMILARITY ? new FloatVector(predictedSize)
                                                          : null;
        // Similarity searches may record every scored target so non-hits can be returned with
        // their dissimilarities.
        if(searchOptions.getSearchType() == SIMILARITY) {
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
            // After a load or update, structures that failed to load are reported one by one; when
            // halting applies the first failure aborts the search as DatabaseSearchException.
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
            if (sCache != null) {
                // Registers this search with the cache for the run; the finally block removes it
                // again.
                sCache.addSearcher(this);
            }

            // get results
            if(searchOptions.getSearchType() == SIMILARITY && searchOptions.getDescriptorName() != null) {
                initQuery();
                screenMD();
                if(searchOptions.getSearchType()==SIMILARITY) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0,hits-1);
                }
                hits = finalResultVector.size();
            } else {
                // For non-hits, the complete id set comes from the filter query or the table and
                // is narrowed by the id lists; the hits are subtracted from it below.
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
                // Reset per run: the enumeration pre-screen and nonHits are rebuilt by the
                // screening that follows.
                beforeEnumScreenedVector = null;
                nonHits = null;
                if(! isEnumeratedSearch) {
                    searchCore();
                    // Similarity hits are sorted by dissimilarity at once, carrying their ids;
                    // with non-hits requested this waits until the non-hit lists are built.
                    if(searchOptions.getSearchType() == SIMILARITY && (!searchOptions.isReturnsNonHits())) {
                        FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, resultVector.elementData);
                        fqs.qsort(0,hits-1);
                    }
                    finalResultVector = resultVector;
                } else {
                    enumeratedSearch();
                }

                // Results held as cache indices are converted to cd_ids before any id-based step
                // below.
                retrieveFinalizedIDs(finalResultVector);
            }
            checkTimeout();
            boolean idOrdered = false;

            // non-hits: keep the ids that are not among the hits
            if(searchOptions.isReturnsNonHits()) {
                // Sorting the hits allows a binary-search membership test for each candidate id.
                finalResultVector.sort();
                idOrdered = true;
                IntVector tempResultVector = new IntVector();
                
                // For similarity the candidates and their scores come from the index-aligned lists
                // of all scores, and dissimVector is rebuilt for the non-hits only.
                if(searchType == SIMILARITY){
                	allIDs = allDissimID;
                	dissimVector = new FloatVector();
                }
                for (int x=0; x<allIDs.size(); x++) {
                	int id = allIDs.get(x);
                    if (finalResultVector.indexOfWithBinarySearch(id) == -1) {
                        tempResultVector.addElement(id);
                        if(searchType == SIMILARITY){
                        	float dissim = allDissimDissim.elementAt(x);
                        	dissimVector.addElement(dissim);
                        }
                        // The result limit cuts the non-hit list early except for similarity,
                        // which is trimmed after ordering.
                        if (maxResultCount != 0 && searchType != SIMILARITY && tempResultVector.size() >= maxResultCount) {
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
            // by dissimilarity. Every other case sorts by id (similarity results with their
            // dissimilarities), unless the non-hit step already did.
            if (! ((order == NO_ORDERING) || (order == ORDERING_BY_FILTER_ID_LIST) || orderByFilter) ) {
                if ((order == ORDERING_BY_ID_OR_SIMILARITY) && (searchType == SIMILARITY)) {
                    FloatIntQuickSort fqs = new FloatIntQuickSort(1, dissimVector.elementData, finalResultVector.elementData);
                    fqs.qsort(0,hits-1);
                } else if (! idOrdered && searchType == SIMILARITY) {
                    finalResultVector.sortWithFloatVector(dissimVector);
                } else if (! idOrdered) {
                    finalResultVector.sort();
                }
            }

            // A filter query containing ORDER puts the results into the filter query's row order;
            // with dissimilarities present they are reordered along with the ids.
            if (orderByFilter) {
                if (dissimVector == null) {
                    finalResultVector = filterScreened(finalResultVector, filterVector);
                } else {
                    sortResultsToFilterWithDissim(filterVector);
                }
            } else if (order == ORDERING_BY_FILTER_ID_LIST) {
                // the dissimilarities follow their ids into the order of the filter list
                if (searchType == SIMILARITY) {
                    sortResultsToFilterWithDissim(new IntVector(origFilterIdList));
                } else {
                    finalResultVector = sortResultsWithFilterCdIds(finalResultVector, origFilterIdList);
                }
                hits = finalResultVector.size();
            }

            // Reaching the limit exactly also counts: with limit 10 and 10 hits the flag is set
            // and both vectors are truncated to 10 entries.
            if ((maxResultCount != 0) && (hits >= maxResultCount)) {
                maxResultCountReached = true;
            }
            if (maxResultCountReached) {
                finalResultVector.setSize(maxResultCount);
                if(searchType == SIMILARITY){
                	dissimVector.setSize(maxResultCount);
                }
                hits = finalResultVector.size();
            }
            results = finalResultVector.toArray();
            dissimilarityResults = dissimVector == null ? null
                                                        : dissimVector.toArray();
        } finally {
            // Caching time is excluded from the reported search time; for similarity the whole
            // search is reported as screening time.
            searchTime = System.currentTimeMillis() - startTime - cachingTime;
            if (searchType == SIMILARITY) {
                screenMonitor.setTotalTime(searchTime);
            }
            printSearchInfo();
            if (sCache != null) {
                sCache.removeSearcher(this);
            }
            // sCache is dropped so this searcher does not keep the pooled cache referenced between
            // searches.
            sCache = null;
            setProgressMessage("Searching finished.");
        }
    }

    // ---- Caches and initialisation.
    /**
     * This method runs the search process
     */
    private void searchCore() throws SQLException, DatabaseSearchException, IOException {

        // Prepares the query, screens candidates and matches them, from the cache with ABAS
        // threads or row by row from the database. When screening alone decides the result
        // (empty-query return-all or cache similarity) and no chemical terms or formula filter
        // applies, the screened list itself becomes the result.
        initQuery();
        getCandidates();

        resultVector = new IntVector();

        int searchType = searchOptions.getSearchType();
        if (noScreenReturnAll || isSimilarityCheckingFromCache) {
            if (searchOptions.getChemTermsFilter() == null && formulaSearch == null) {
                hits = screenedVector.size();
                resultVector = screenedVector;
                return;
            }
        }

        if (searchType == SIMILARITY) {
            setProgressMessage("Similarity search.");
        } else {
            setProgressMessage("Comprehensive  search.");
        }

        // Collects ids whose structure the cache could not supply; they get a second pass from the
        // database below.
        IntVector noSmiles = new IntVector(1000);
        // Cache matching is used unless original targets must be parsed, which only the database
        // path reads.
        if (sCache != null && !searchUsingOriginalTarget) {
            searchInCache(noSmiles);
        } else {
            searchInDB(screenedVector, noSmiles, searchUsingOriginalTarget);
        }

        //Targets that could not be handled from the cache are searched again
        //in the database using the original targets
        if (noSmiles.size() > 0) {
            // Turning off cache similarity makes the batch SQL select the structure columns for
            // these rows.
            isSimilarityCheckingFromCache = false;
            searchInDB(noSmiles, null, true);
        }
    }


    /**
     * Appends screening, hit, cache, filter, time, thread and search rate statistics to
     * infoToErrBuf, writes it to the statistics logger, the debug log and standard error as
     * enabled, then empties the buffer; it returns at once when none of those outputs is on.
     */
    private void printSearchInfo() {
        if (!(infoToStdError || infoLogger.isLoggable(Level.FINE)
                || log.isDebugEnabled())) {
            return;
        }
        infoToErrBuf.append("Total screened: ").append(
                screenedHandler.getTotalScreenedCount()).append("\n");
        infoToErrBuf.append("Unique screened: ").
                append(screenedHandler.getUniqueScreenedCount()).append("\n");
        infoToErrBuf.append("Hits: ").append(hits).append("\n");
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
            if (searchNum > peakSearchNum) {
                peakSearchNum = searchNum;
            }
            // A limit of Integer.MAX_VALUE is shown as Unlimited.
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
            infoToErrBuf.setLength(0);
        }

    }


    /**
     * Gets or creates the pooled cache for this table and loads or refreshes it. Duplicate search
     * and descriptor similarity without chemical terms filter do not use a cache. A pooled cache
     * whose timestamp no longer matches the table's is discarded and rebuilt, and an unsuccessful
     * load becomes DatabaseSearchException with an out-of-memory or generic message.
     */
    private void loadCache() throws DatabaseSearchException, SQLException {
        int searchType = searchOptions.getSearchType();
        if (searchType == DUPLICATE || (searchType == SIMILARITY &&
                (searchOptions.getDescriptorName() != null &&
                searchOptions.getChemTermsFilter() == null))) {
            return;
        }

        long cacheStart = System.currentTimeMillis();
        cachePool.setMemSize(maxCacheSize, minNonCachedMemory);
        cachePool.setExpirationTime(cacheExpirationTime);

        final String cacheHashKey = getCacheHashKey();

        // Lookup and creation happen under the pool lock, so concurrent searches on the same key
        // share one cache object.
        synchronized (cachePool) {
            JChemCache cache = cachePool.getCache(cacheHashKey);
            if (cache != null &&
                    !TableInfo.checkTimeStamp(cache.getTimeStamp(), timeStamp)) {
                cachePool.cacheHash.remove(structureTable);
                cache = null;
            }

            if (cache == null) {
                cache = CacheFactory.createCache(connectionHandler,
                        structureTable, cacheHashKey, 0, 1000, cartridgeMode,
                        cachePool, timeStamp, jchemObserverImpl);
                cachePool.put(cacheHashKey, cache);
            }
            sCache = cache;
        }

        try {
            setProgressMessage("Loading cache");
            final int status = sCache.loadCache(connectionHandler,
                    searchOptions.isCacheRegistrationNeeded());
            // status is a bit set; e.g. both the loaded and updated bits set make printSearchInfo
            // report a reload.
            if ((status & JChemCache.STATUS_LOADED) > 0) {
                cacheLoaded = true;
            }
            if ((status & JChemCache.STATUS_UPDATED) > 0) {
                cacheUpdated = true;
            }
            if ((status & JChemCache.STATUS_UNSUCCESFUL) > 0) {
                if ((status & JChemCache.STATUS_OUT_OF_MEMORY) > 0) {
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


    /**
     * Prefixes the table name with the property table identifier when one is set, so equal table
     * names under different property tables get separate caches; e.g. identifier P and table T
     * give key P.T.
     */
    private String getCacheHashKey() throws SQLException {
        String propertyTableIdentifier = dbProp.getProperty("propertytable.identifier");
        final String cacheHashKey = (propertyTableIdentifier == null) ? structureTable : propertyTableIdentifier + "." + structureTable;
        return cacheHashKey;
    }


    /**
     * Bytes to megabytes rounded to two decimals: 1572864 bytes give 1.5.
     */
    private double toMB(long size) {
        return Math.round(((size / 1024.0) / 1024.0) * 100) / 100.0;
    }


    void setProgressMessage(String message) {
        if (log.isDebugEnabled()) {
            log.debug(message);
        }
        this.message = message;
    }


    void dropResultTable() throws SQLException {
        // Drops the result table; used by generateResultTable in mode 1 before recreating it.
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


    /**
     * Probes the table with a query that can return no rows; any exception, not only a missing
     * table, counts as absent.
     */
    boolean existsResultTable() throws SQLException {
        boolean success = true;
        Statement stmt = con.createStatement();
        try {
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


    /**
     * Builds the enumeration feature mask from matching options, clears bit 0x4000 for
     * non-substructure searches, stores the aromatization method on the query, and decides whether
     * the query is searched as a set of enumerated queries.
     */
    private void initEnumeratedSearch() {
        boolean exactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        boolean exactBondMatching = searchOptions.isExactBondMatching();

        enumeratedFeatures = SearchUtil.getEnumerationOption(
                exactQueryAtomMatching,
                exactBondMatching,
                (searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON && !tautomerDuplicateSearch) ? true : false,
                searchOptions.getVagueBondLevel(),
                searchOptions.isOptimizeQueries());
        if (searchOptions.getSearchType() != SUBSTRUCTURE) {
            enumeratedFeatures = enumeratedFeatures & ~0x4000;
        }
        try {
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
        // Empty queries, similarity, superstructure, tautomer duplicate search and exact atom or
        // bond matching are never enumerated; with query optimisation either mask 56 or the
        // feature mask may qualify the query.
        if (emptyQuery) {
            return false;
        }
        final int searchType = searchOptions.getSearchType();
        if (searchType == SIMILARITY || searchType == SUPERSTRUCTURE) {
            return false;
        }

        if (tautomerDuplicateSearch || (searchOptions.isExactQueryAtomMatching() || searchOptions.isExactBondMatching())) {
            return false;
        }
        boolean valid;

        if (searchOptions.isOptimizeQueries()) {
            valid = SearchEnumerator.isEnumerable(queryMol, 56)
                    || SearchEnumerator.isEnumerable(queryMol, enumeratedFeatures);
        } else {
            valid = SearchEnumerator.isEnumerable(queryMol, enumeratedFeatures);
        }
        return valid;
    }


    /**
     * Reads table metadata once per table version: schema name, fingerprint sizes, table type,
     * tautomer and Markush settings, standardizers, the combined fingerprint generator, reaction
     * fingerprint parameters and stereo mode. Tables whose data need regeneration are rejected.
     * The timestamp check at the start clears tableInitialized when the same table has changed.
     */
    private void initTable() throws PropertyNotSetException,
            SQLException, DatabaseSearchException {
        checkIfTableSettingsAreStillValid();
        if (tableInitialized) {
            return;
        }

        if (structureTable == null) {
            throw new PropertyNotSetException("Structure table name is missing.");
        } else if (structureTable.length() == 0) {
            throw new PropertyNotSetException("Structure table name is empty string");
        }

        structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
        numberOfBits = FingerprintHandler.getNumberOfBits(connectionHandler, structureTable, cartridgeMode);
        // Integer.MIN_VALUE signals that the table has no fingerprint settings.
        if (numberOfBits == Integer.MIN_VALUE) {
            throw new DatabaseSearchException(
                    "No fingerprint information for " + structureTable + "\n" +
                    " Run \"jcman -t\" or check the JChemProperties table " + "for structure tables");
        }

        int searchType = this.searchOptions.getSearchType();

        tableType = dbProp.getTableType(structureTable);

        // Needs tableType, so it runs after the type is read.
        checkNoScreenReturnAll();

        tautomerDuplicateSearchTable = dbProp.isTautomerDuplicateFilteringEnabled(structureTable);
        tautomerDuplicateSearch = (searchType == DUPLICATE) && tautomerDuplicateSearchTable;
        if (tautomerDuplicateSearch) {
            genericTautomerProtectsChirality = dbProp.isGenericTautomerProtectsChirality(structureTable);
            switchOffAllProtectionsForTDF = dbProp.isSetSwitchOffAllProtectionsForTDF(structureTable);
            int tautomerSearch = this.searchOptions.getTautomerSearch();
            if (tautomerSearch == SearchOptions.TAUTOMER_SEARCH_DEFAULT ||
                    tautomerSearch == SearchOptions.TAUTOMER_SEARCH_ON) {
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
        fpCount = cfpCount + structuralFPCount;

        numberOfOnes = FingerprintHandler.getNumberOfOnes(connectionHandler, structureTable, cartridgeMode);
        numberOfEdges = FingerprintHandler.getNumberOfEdges(connectionHandler, structureTable, cartridgeMode);
        reactionTable = dbProp.getTableType(structureTable) == 1;
        // Reaction tables pass a quarter of cfpCount to the combined fingerprint generator; e.g.
        // 16 ints give 4.
        int fpInts = reactionTable ? cfpCount / 4 : cfpCount;
        String keys = FingerprintHandler.getStructuralKeys(connectionHandler, structureTable, cartridgeMode);
        try {
            // The first standardizer is switched to the query group with explicit hydrogen removal
            // inactive before it is handed to the fingerprint generator.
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

        int regen = RegenerationChecker.isRegenerationNeeded(structureTable,
                new DatabaseProperties(connectionHandler, cartridgeMode));
        // The regeneration check returns 1 for obsolete data and 2 for data newer than supported;
        // both stop the search.
        if (regen == 1) {
            throw new DatabaseSearchException(
                    "The structure table contains obsolete data. Please recalculate the table.");
        } else if (regen == 2) {
            throw new DatabaseSearchException(
                    "The structure table contains newer data version that this program version can handle. Please use a later version.");
        }

        //update absolute stereo mode
        absStereoMode = false;
        // Option value 2 forces absolute stereo on, 1 forces it off, and anything else takes the
        // table's setting.
        int absoluteStereo = this.searchOptions.getAbsoluteStereo();
        if (absoluteStereo == 2) {
            absStereoMode = true;
        } else if (absoluteStereo == 1) {
            absStereoMode = false;
        } else {
            absStereoMode = TableInfo.isAbsoluteStereo(connectionHandler,
                    structureTable, cartridgeMode);
        }

        // Marking the options dirty makes initSearchers push the new stereo mode and Markush flag
        // into every MolSearch.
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

        // Any cache reference from a previous table is dropped; loadCache fetches the right one.
        this.sCache = null;
        tableInitialized = true;
    }


    /**
     * An empty query returns every target without screening, except in full and duplicate search
     * and, outside query tables, superstructure search; everyTargetIsHit additionally needs no
     * chemical terms filter, and then screening SQL gets no conditions.
     */
    private void checkNoScreenReturnAll() {
        int searchType = this.searchOptions.getSearchType();
        noScreenReturnAll = (emptyQuery &&
                searchType != FULL &&
                searchType != DUPLICATE);
        noScreenReturnAll &= (searchType != SUPERSTRUCTURE || tableType == 4);
        everyTargetIsHit = (noScreenReturnAll && searchOptions.getChemTermsFilter() == null);

    }


    /**
     * Rereads database properties, the bitwise AND capabilities (skipped for duplicate search,
     * which screens by hash) and the database type, once per connection or search type change.
     */
    private void initConnection() throws SQLException {
        if (connectionInitialized) {
            return;
        }
        dbProp = new DatabaseProperties(connectionHandler, cartridgeMode);
        if (log.isDebugEnabled()) {
            log.debug(dbProp.getAllProperties());
        }

        if (searchOptions.getSearchType() != DUPLICATE) {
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
        // Runs the filter query once per change; a query containing the word ORDER in any letter
        // case keeps its row order for the results, e.g. 'select cd_id from t order by mw' sets
        // orderByFilter.
        if (filterInitialized) {
            return;
        }

        whereClause = null;

        String filterQuery = searchOptions.getFilterQuery();
        if (filterQuery == null || filterQuery.length() == 0) {
            filterVector = null;
            orderByFilter = false;
            filterInitialized = true;
            return;
        }

        orderByFilter = (filterQuery.toUpperCase().indexOf("ORDER") != -1);
        fillFilter();

        filterInitialized = true;
    }


    /**
     * this method fills the filter vector with the query results.
     */
    private void fillFilter() throws SQLException {
        // Only the first column of each row is read, as an int cd_id, with a fetch size of 2000.
        long filterStart = System.currentTimeMillis();

        filterVector = new IntVector();

        Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 2000, rdbms);
            ResultSet rs = stmt.executeQuery(
                    this.searchOptions.getFilterQuery());
            try {
                while (rs.next()) {
                    filterVector.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        filterQueryTime = System.currentTimeMillis() - filterStart;
        if (filterQueryTime == 0) {
            filterQueryTime += 1; // a run filter query never reports zero time
        }
    }


    /**
     * Fetches the given hits as molecules and runs an R-group decomposition
     * on them against the original query.
     */
    public RgDecompResults getHitsAsRgDecomp(int[] hits, int attachmentType) throws SearchException, MolFormatException, SQLException {
        // Decomposes against originalQuery, the query as read before standardization and tautomer
        // conversion.
        Molecule[] targets = fetchHitsAsMolecules(hits, null, null, null, false);
        RgDecompResults rgdr = new RgDecompResults(originalQuery, targets, searchOptions, attachmentType, hits);
        rgdr.run();
        return rgdr;
    }

    // ---- Fetching hits; search threads.
    /**
     * Gets the hits as molecules.
     *
     * @param idList
     * @param options
     * @param optionalDataFields
     * @param dataFieldValues
     * @return
     * @throws SQLException
     * @throws IOException
     * @throws SearchException
     * @throws SupergraphException
     * @throws PropertyNotSetException
     * @throws DatabaseSearchException
     */

    public Molecule[] getHitsAsMolecules(int[] idList, HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        // Each id gets the first hit the display tool renders for it; ids without a stored
        // structure, or with nothing rendered, give null entries, so the array stays aligned with
        // idList.
        List<Molecule> molecules = new ArrayList<Molecule>();
        List<byte[]> sources = new ArrayList<byte[]>();
        HitDisplayTool colorUtil = getHitsAsHitDisplayTool(idList, options, optionalDataFields, dataFieldValues, molecules, sources);
        List<Molecule> hitsTmp = new ArrayList<Molecule>();
        {
            int n = molecules.size();
            for (int x = 0; x < n; x++) {
                if (molecules.get(x) == null) {
                    hitsTmp.add(null);
                } else {
                    colorUtil.setMoleculeMarkushSourceTarget(molecules.get(x), sources.get(x));
                    Molecule currentHits[] = colorUtil.getHits(-1);
                    hitsTmp.add(currentHits.length==0 ? null : currentHits[0]);
                }
            }
        }
        return hitsTmp.toArray(new Molecule[0]);
    }


    /**
     * Fetches the hit molecules into the given lists and returns the tool for displaying them.
     *
     * @param idList
     * @param options
     * @param optionalDataFields
     * @param dataFieldValues
     * @param molecules
     * @param sources
     * @return
     * @throws SQLException
     * @throws IOException
     * @throws SearchException
     * @throws SupergraphException
     * @throws PropertyNotSetException
     * @throws DatabaseSearchException
     */

    public HitDisplayTool getHitsAsHitDisplayTool(int[] idList, HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues, List<Molecule> molecules, List<byte[]> sources) throws SQLException, IOException, SearchException, SupergraphException, PropertyNotSetException, DatabaseSearchException {
        // Fills molecules and sources aligned with idList and returns the tool that renders them.
        // Descriptor similarity, missing options, non-hit results and empty queries get a tool
        // with coloring and alignment off; otherwise Markush targets are read as supergraphs,
        // similarity hits get a dissimilarity property and Markush sources are kept for coloring.
        int searchType = searchOptions.getSearchType();
        boolean descriptorSimilarity = searchType == SIMILARITY && searchOptions.getDescriptorName() != null;
        // similarity search with descriptor:
        if (descriptorSimilarity) {
            // disable coloring:
            if (options != null) {
                // The caller's options object is changed in place.
                options.coloring = false;
                options.alignmentMode = 0;
            }
            HitDisplayTool result = getDummyHitDisplayToolForTargets(
                getDescriptorHits(idList, options, optionalDataFields, dataFieldValues),
                molecules, sources);
            return result;
        }
        if (options == null || searchOptions.isReturnsNonHits() || emptyQuery) {
            HitDisplayTool result = getDummyHitDisplayToolForTargets(fetchHitsAsMolecules(idList, optionalDataFields, dataFieldValues, null, false), molecules, sources);
            return result;
        }
        {
            int idListLength = idList.length;
            boolean isMarkush[] = new boolean[idListLength];
            byte sourcesArray[][] = fetchSources(idList, optionalDataFields, dataFieldValues, isMarkush, true);

            MolSearchOptions msOptions = new MolSearchOptions(SUBSTRUCTURE);
            searchOptions.clonecopy(msOptions);
            if (markushTable) {
                msOptions.setMarkushEnabled(true);
            }
            HitDisplayTool colorUtil = new HitDisplayTool(options, msOptions, standardizer[0], originalQuery);

            for (int x = 0; x < idListLength; x++) {
                if (sourcesArray[x] == null) {
                    molecules.add(null);
                    sources.add(null);
                    continue;
                }
                Molecule dbMol = getMolecule(sourcesArray[x], isMarkush[x]);
                addSimilarityValuesAsProperties(dbMol, idList[x]);
                molecules.add(dbMol);
                sources.add(isMarkush[x] ? sourcesArray[x] : null);
            }
            return colorUtil;
        }
    }


    /**
     * Wraps already built molecules in a tool with coloring and alignment disabled; every source
     * entry is null.
     */
    private HitDisplayTool getDummyHitDisplayToolForTargets(Molecule hits[], List<Molecule> molecules, List<byte[]> sources) {
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.coloring = false;
        options.alignmentMode = 0;
        HitDisplayTool result = new HitDisplayTool(options, new MolSearchOptions(SUBSTRUCTURE), null, null);
        for (int i = 0; i < hits.length; i++) {
            Molecule h = hits[i];
            molecules.add(h);
            sources.add(null);
        }
        return result;
    }


    private void addSimilarityValuesAsProperties(Molecule dbMol, int id) {
        if (searchOptions.getSearchType()==SIMILARITY) {
            // Only ids found in the final result vector get a dissimilarity property.
            // finalResultVector and dissimVector share their indexes.
            int resultVIndex = finalResultVector.indexOf(id);
            if (resultVIndex == -1) {
                return;
            }
            // e.g. id 42 at position 3 of finalResultVector gets dissimVector entry 3 as a string
            // property.
            float dissim = dissimVector.elementAt(resultVIndex);
            dbMol.setProperty("dissimilarity", Float.toString(dissim));
        }
    }


    /**
     * Loads the hit molecules and, when coloring is requested, colors atoms by descriptor atom
     * sets: the set colors for indexes 0 to 63 go to each document and every atom gets its set
     * index.
     */
    private Molecule[] getDescriptorHits(int hitIndexes[], HitColoringAndAlignmentOptions options, ArrayList optionalDataFields, ArrayList dataFieldValues) throws SQLException, MolFormatException {
        Molecule molecules[] = fetchHitsAsMolecules(hitIndexes, optionalDataFields, dataFieldValues, null, false);
        // add descriptor hit coloring:
        if (options != null && options.coloring) {
            MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable);
            MolecularDescriptor descriptor = mdth.createMD(searchOptions.getDescriptorName());
            MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
            if (searchOptions.getDescriptorConfig() != null) {
                queryDesc.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            // handle set skin rgb coloring:
            Color atomSetColors[] = descriptor.getAtomSetColors();
            for (int i = 0; i < molecules.length; i++) {
                Molecule mol = molecules[i];
                MDocument doc = new MDocument(mol);
                if (atomSetColors != null) {
                    for (int x = 0; x < 64; x++) {
                        Color color = atomSetColors[x];
                        if (color != null) {
                            doc.setAtomSetRGB(x, color.getRGB());
                        }
                    }
                }
                int setIndexes[] = descriptor.getAtomSetIndexes(mol);
                if (setIndexes != null) {
                    for (int x = 0; x < setIndexes.length; x++) {
                        int index = setIndexes[x];
                        mol.getAtom(x).setSetSeq(index);
                    }
                }
            }
        }
        return molecules;
    }


    /**
     * Converts fetched sources to molecules, leaving null for ids without a stored structure.
     */
    private Molecule[] fetchHitsAsMolecules(int[] idList, ArrayList optionalDataFields, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException, MolFormatException {
        byte sources[][] = fetchSources(idList, optionalDataFields, dataFieldValues, isMarkush, getSupergraph);

        int count = sources.length;
        Molecule mols[] = new Molecule[count];
        for (int x = 0; x < count; x++) {
            byte[] source = sources[x];
            if (source != null) {
                mols[x] = getMolecule(source, isMarkush != null ? isMarkush[x]:false);
            }
        }
        return mols;
    }


    /**
     * Reads, per id, the structure bytes and the requested extra columns with one prepared
     * statement. For Markush tables it also reads cd_flags and cd_markush; a flag containing 'm'
     * marks the row as Markush and, with getSupergraph, the cd_markush bytes replace the
     * structure. Missing rows give null, and dataFieldValues gets one entry per id.
     */
    private byte[][] fetchSources(int[] idList, ArrayList optionalDataFields, ArrayList dataFieldValues, boolean[] isMarkush, boolean getSupergraph) throws SQLException {
        int dataFieldCount = optionalDataFields == null ? 0 : optionalDataFields.size();
        StringBuilder sql = new StringBuilder("SELECT ");
        if (cartridgeMode) {
            sql.append(cartridgeIndexedTable).append(".").append(cartridgeIndexedColumn);
        } else {
            sql.append(structureTable).append(".cd_structure");
        }
        if (markushTable) {
            sql.append(",").append(structureTable).append(".cd_flags").
                    append(", ").append(structureTable).append(".cd_markush");
        }
        if (!cartridgeMode) {
            for (int x = 0; x < dataFieldCount; x++) {
                sql.append(",");
                sql.append(optionalDataFields.get(x));
            }
        }
        sql.append(" from ");
        sql.append(structureTable);

        if (cartridgeMode) {
            sql.append(",");
            sql.append(cartridgeIndexedTable);
        }

        sql.append(" WHERE ").append(structureTable).append(".cd_id = ?");

        if (cartridgeMode) {
            sql.append(" AND ").append(cartridgeIndexedTable).append(".ROWID = ").append(structureTable).append(".RID");
        }
        PreparedStatement pstmt = con.prepareStatement(sql.toString());
        byte[] source = null;
        int count = idList.length;
        byte[][] result = new byte[count][];

        try {
            ResultSet rs;
            for (int x = 0; x < count; x++) {
                int id = idList[x];
                pstmt.setInt(1, id);
                rs = pstmt.executeQuery();
                try {
                    if (rs.next()) {
                        source = DatabaseTools.readBytes(rs, 1);
                        if (markushTable) {
                            String flags = rs.getString(2);
                            if (flags != null && flags.indexOf('m') != -1) {
                                if (isMarkush != null) {
                                    isMarkush[x] = true;
                                }
                                if (getSupergraph) {
                                    source = DatabaseTools.readBytes(rs, 3);
                                }
                            }
                        }
                        // Extra fields follow the structure column, or the two Markush columns:
                        // they start at column 2 normally and at 4 for Markush tables.
                        int offset = markushTable ? 4 : 2;
                        Object resultsToReturn[] = new Object[dataFieldCount];
                        for (int y = 0; y < dataFieldCount; y++) {
                            resultsToReturn[y] = rs.getObject(offset + y);
                        }
                        if (dataFieldValues != null) {
                            dataFieldValues.add(resultsToReturn);
                        }
                        result[x] = source;
                    } else {
                        result[x] = null;
                        if (dataFieldValues != null) {
                            dataFieldValues.add(null);
                        }
                    }
                } finally {
                    rs.close();
                }
            }
        } finally {
            pstmt.close();
        }

        return result;
    }


    /**
     * A nonzero code sets the search rate limit from the code instead of from the licence.
     */
    public void setRegCode(long code) {
        regCode = code;
    }


    /**
     * Builds queryMol from the Molecule (cloned), from the string (parsed with the query flag
     * decided here), or as an empty molecule; then sets emptyQuery and keeps originalQuery as the
     * unstandardized copy.
     */
    private void readQuery() throws MolFormatException, SQLException {
        int searchType = searchOptions.getSearchType();
        // A duplicate search needs the table type before init: a query table (type 4) holds queries.
        if (searchType == DUPLICATE) {
            initConnection();
            initTableName();
            tableType = dbProp.getTableType(structureTable);
        }
        // Mode 0 picks the query flag from the search: it is off for search types 3, 5 (but on a
        // query table) and 6 or tautomer search 1, and on otherwise. Modes 1 and 2 force it off or
        // on, and any other value keeps the previous setting.
        if (queryMode == 0) {
            if ((searchType == DUPLICATE && tableType != 4) || searchType == SIMILARITY
                    || searchType == SUPERSTRUCTURE || searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
                queryModeBoolean = false;
            } else {
                queryModeBoolean = true;
            }
        } else if (queryMode == 1) {
            queryModeBoolean = false;
        } else if (queryMode == 2) {
            queryModeBoolean = true;
        }

        if (queryMolecule != null) {
            queryMol = (Molecule) queryMolecule.clone();
        } else if (queryStructure != null) {
            MolHandler mh = new MolHandler();
            mh.setQueryMode(queryModeBoolean);
            mh.setMolecule(queryStructure);
            queryMol = mh.getMolecule();
        } else {
            queryMol = new Molecule();
        }
        emptyQuery = queryMol.getAtomCount() == 0;

        originalQuery = (Molecule) queryMol.clone();

        // The CXSMARTS form of the query is only produced when statistics output is on.
        if (infoToStdError || infoLogger.isLoggable(Level.FINE)) {
            try {
                if (!emptyQuery) {
                    queryCxsmarts = MolExporter.exportToFormat(queryMol, "cxsmarts");
                } else {
                    queryCxsmarts = "<Empty query>";
                }
            } catch (Exception e) {
                queryCxsmarts = "<Cannot display query in CXSMARTS format>";
            }
        } else {
            queryCxsmarts = null;
        }
    }


    /**
     * Prepares the query once per change: detects Markush queries, decides hash screening for full
     * search, standardizes the query, converts it to a generic tautomer for tautomer duplicate
     * search, hands it to every MolSearch, and computes fingerprint, hash code and SMILES as the
     * search type needs.
     */
    private void initQuery() throws DatabaseSearchException {
        if (queryInitialized) {
            return;
        }
        queryMol.setPropertyObject("AROMATIZATION_METHOD", null);
        isMarkushQuery = emptyQuery ? false : Supergraph.isMarkushMolecule(queryMol);
        hashCodeScreeningForFull = false;
        int searchType = searchOptions.getSearchType();
        // Hash screening replaces fingerprint screening for full search only outside Markush and
        // tautomer duplicate tables, and only when every atom and bond type qualifies.
        hashCodeScreeningForFull = tableType != 3 && !tautomerDuplicateSearchTable && searchType == FULL && hashCodeApplicable(queryMol);
        if (!emptyQuery) {
            if (searchOptions.isUndefinedRAtomMatchingGroup() && tableType == 3 && SearchUtil.hasUndefinedRAtom(queryMol)) {
                throw new IllegalArgumentException("Undefined R-atom matching group is not supported for Markush tables. "
                        + "Please choose any atom option for undefined R-atom matching.");
            }
            // Standardization is skipped when disabled, for enumerated queries (enumeratedSearch
            // standardizes each variant) and for descriptor search.
            if (!standardizationDisabled && !isEnumeratedSearch && searchOptions.getDescriptorName() == null) {
                if (isMarkushQuery && searchType == DUPLICATE) {
                    MarkushAromata ma = new MarkushAromata();
                    ma.aromatize(queryMol);
                } else {
                    // Query tables standardize with the target group outside duplicate search.
                    if (tableType == 4 && searchType != DUPLICATE) {
                        standardizer[0].setActiveGroup("target");
                    } else {
                        standardizer[0].setActiveGroup("query");
                        // explicit hydrogens of the query are kept
                        try {
                            standardizer[0].addInactiveTasks("removeexplicith");
                        } catch (StandardizerException e) {
                            throw new DatabaseSearchException(e);
                        }
                    }
                    try {
                        standardizer[0].standardize(queryMol);
                    } catch (SearchException e) {
                        if (log.isErrorEnabled()) {
                            log.error(e);
                        }
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        if (tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
            queryMol = getGenericTautomerOfQuery();
        }

        // Thread 0 gets the query itself and every other thread a clone, so no two threads share a
        // query object.
        if (searchType != NO_ABAS && !noScreenReturnAll) {
            molSearch[0].setQuery(queryMol);
            for (int x = 1; x < threadsCount; x++) {
                molSearch[x].setQuery((Molecule) queryMol.clone());
            }
        }

        // Tautomer duplicate search generates no fingerprint here; it screens by hash code.
        if (!tautomerDuplicateSearch) {
            getFingerprint(queryMol);
        }
        if (searchType == DUPLICATE || hashCodeScreeningForFull) {
            // The hash uses the fingerprint when the table type includes it; otherwise it comes
            // from the molecule, from a homology-deconverted clone on Markush tables, and from the
            // generic tautomer when the original query is kept.
            if (!tautomerDuplicateSearch && TableInfo.isFPusedinHashCode(tableType)) {
                hash = getHashCode(queryMol, fingerprintInInts);
            } else {
                Molecule molToScreen = queryMol;
                if (tableType == 3) {
                    molToScreen = molToScreen.cloneMolecule();
                    HomologyConversionUtil.deconvertHomologies(molToScreen, true);
                }
                if (tautomerDupSearchUsesOrigQuery) {
                    hash = hc.getHashCode(calcGenericTautomer(molToScreen));
                } else {
                    hash = hc.getHashCode(molToScreen);
                }
            }
        }

        if (searchType == DUPLICATE) {
            smiles = getSmiles(queryMol);
        }
        queryInitialized = true;
    }


    /**
     * Returns the generic tautomer of the query, using the precalculated one if available.
     * @return
     */
    private Molecule getGenericTautomerOfQuery() throws DatabaseSearchException {
        // A supplied tautomer is used once and cleared; isotope information is removed when
        // isotopes are ignored, as calcGenericTautomer does with that option.
        if (preCalculatedGenericTautomer != null) {
            Molecule tautomer = preCalculatedGenericTautomer;
            preCalculatedGenericTautomer = null;
            if (searchOptions.getIsotopeMatching()==SearchOptions.MATCHING_IGNORE) {
                TautomerUtil.removeIsotopeInfoFromGenericTautomer(tautomer);
            }
            return tautomer;
        } else {
            return calcGenericTautomer(queryMol);
        }
    }


    /**
     * Plugin errors while building the generic tautomer become DatabaseSearchException.
     */
    private Molecule calcGenericTautomer(Molecule mol) throws DatabaseSearchException {
        Molecule ret = null;
        try {
            ret = TautomerUtil.createGenericTautomer(mol, genericTautomerProtectsChirality, switchOffAllProtectionsForTDF, searchOptions.getIsotopeMatching() == SearchOptions.MATCHING_IGNORE);
            return ret;
        } catch (PluginException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException(e);
        }
    }


    /**
     * Allocates the worker and MolSearch arrays once per thread count and, for one particular
     * licence environment, gives each searcher an internal licence environment.
     */
    private void initThreads() {
        if (thread == null) {
            thread = new ABASThread[threadsCount];
            molSearch = new MolSearch[threadsCount];
            boolean implicitLicenseForMolSearch = licenseEnvironment.equals("InstantJChemLicenseEnvironment");
            for (int x = 0; x < threadsCount; x++) {
                molSearch[x] = new MolSearch();
                if (implicitLicenseForMolSearch) {
                    molSearch[x].setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
                }
            }
            // makes initSearchers() apply the options to the new searchers
            searchOptions.setDirty(true);
        }
    }


    /**
     * Derives MolSearch options from searchOptions with half vague bond level, tautomer search
     * off, R nodes in hits, the table's stereo mode and Markush flag, and a data S-group
     * comparator for generic tautomer duplicate search; the same options object is passed to every
     * searcher.
     */
    private void initSearchers() {
        if (searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions(SUBSTRUCTURE);
            searchOptions.clonecopy(mso);
            mso.setVagueBondLevel(SearchOptions.VAGUE_BOND_LEVEL_HALF);
            mso.setTautomerSearch(SearchOptions.TAUTOMER_SEARCH_OFF);
            mso.setHitIncludesRNodes(true);
            mso.setQueryAbsoluteStereo(absStereoMode);
            mso.setTargetAbsoluteStereo(absStereoMode);
            mso.setMarkushEnabled(markushTable);
            if (tautomerDuplicateSearch && !tautomerDupSearchUsesOrigQuery) {
                mso.addUserComparator(new DataSgroupComparator(2, "BEC"));
            }
            for (int x = 0; x < molSearch.length; x++) {
                molSearch[x].setSearchOptions(mso);
            }
            searchOptions.setDirty(false);
        }
    }


    /**
     * Resolves the schema-qualified table name once per setStructureTable call.
     */
    private void initTableName() throws SQLException {
        if (!tableNameInitialized) {
            structureTable = TableInfo.getTableNameWithSchema(con, structureTable);
            tableNameInitialized = true;
        }
    }


    /*
     * Reads the table validity timestamp and marks the table for
     * reinitialization if its settings are no longer valid.
     */
    private void checkIfTableSettingsAreStillValid() throws SQLException {
        // Reads the current validity timestamp, and clears tableInitialized when the same table
        // has changed since the previous search.
        timeStamp = TableInfo.getTableValidityTimestamp(dbProp, structureTable);
        if (tableSettingsInvalid() == true) {
            tableInitialized = false;
        }
        prevTableName = structureTable;
    }


    /**
     * Runs initialisation in dependency order: threads and connection first, then table name and
     * table, which enumeration and searcher setup need; later steps set filters, formula and
     * chemical terms, stereo and implicit hydrogen options. Filter id lists are sorted in place
     * once per setter call, and the column group size for local screening is set last.
     */
    void init() throws
            SQLException, DatabaseSearchException, MolFormatException, IOException, PropertyNotSetException {
        initThreads();
        initConnection();
        initTableName(); //for tables in schemas
        initTable();
        initEnumeratedSearch(); //call after initTable
        initSearchers(); //call after initTable
        checkAllowedOptions();
        initFilter();
        initFormulaSearch();
        initChemTermColumns();
        getRowReaderSQL();
        selectStereoModel();
        initImplHMatching();
        if (filterIDList != null && !filterIDListSorted) {
            Arrays.sort(filterIDList);
            filterIDListSorted = true;
        }
        if (filterIDNotList != null && !filterIDNotListSorted) {
            Arrays.sort(filterIDNotList);
            filterIDNotListSorted = true;
        }
        initChemTermFilter();
        int v[] = {(fpCount / 2 > 0 ? fpCount / 2 : 1)};
        columnCountsAtScreenening = v;
    }


    /**
     * Adjusts molSearch[0]'s options for the table type and Markush state and passes that object
     * to every searcher.
     */
    private void selectStereoModel() {
        SearchOptions searchOptionsToSet = molSearch[0].getSearchOptions();
        SearchUtil.selectStereoModel(searchOptions, searchOptionsToSet, tableType, tableType==3);
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(searchOptionsToSet);
        }
    }


    /**
     * IGNORE stays unless a duplicate search runs on a query table, where matching is disabled;
     * DEFAULT becomes disabled there and enabled elsewhere; other modes pass through unchanged.
     */
    private void initImplHMatching() {
        int mode = searchOptions.getImplicitHMatching();
        if (mode == SearchOptions.IMPLICIT_H_MATCHING_IGNORE) {
            if (tableType == 4 && searchOptions.getSearchType() == DUPLICATE) {
                mode = SearchOptions.IMPLICIT_H_MATCHING_DISABLED;
            }
        } else if (mode == SearchOptions.IMPLICIT_H_MATCHING_DEFAULT) {
            if (tableType == 4 && searchOptions.getSearchType() == DUPLICATE) {
                mode = SearchOptions.IMPLICIT_H_MATCHING_DISABLED;
            } else {
                mode = SearchOptions.IMPLICIT_H_MATCHING_ENABLED;
            }
        }
        MolSearchOptions mso = molSearch[0].getSearchOptions();
        mso.setImplicitHMatching(mode);
        for (int x = 0; x < molSearch.length; x++) {
            molSearch[x].setSearchOptions(mso);
        }
    }


    /**
     * Creates a formula matcher only for a nonzero formula search type with a non-empty formula
     * query.
     */
    private void initFormulaSearch() {
        if (searchOptions.getFormulaSearchType() != 0 && searchOptions.getFormulaSearchQuery() != null && !searchOptions.getFormulaSearchQuery().equals("")) {
            formulaSearch = new FormulaSearch();
            formulaSearch.setQuery(searchOptions.getFormulaSearchQuery());
            formulaSearch.setSearchType(searchOptions.getFormulaSearchType());
        }
    }

    // ---- Chemical terms and screening.
    
    /** Substitutes chemical terms columns into the filter expression. */
    private void initChemTermColumns() throws SQLException {
        if (chemTermColumnsInitialized) {
            return;
            
        } else {
            chemTermFilterInitialized = false;
            modifiedfFilterExpression = null;
        }
        chemicalTermsSubstitution = false;
        String filterExpression = searchOptions.getChemTermsFilter();

        if (filterExpression == null) {
            return;
        }
        
        // With a filter configuration given, no substitution is done.
        if (searchOptions.getChemTermsFilterConfig() != null) {
            return;
        }
        
        String[] ctColNames = dbProp.getChemTermColumns(structureTable);
        int colCount = ctColNames.length;
        
        if (colCount == 0) {
            return;
        }
        
        String[] expressions = new String[colCount];
        
        for (int i=0; i < colCount; i++) {
            expressions[i] = dbProp.getChemTermForColumn(structureTable, ctColNames[i]);
        }
        
        // replaces the expressions stored in chemical terms columns with column references
        SubstitutionUtil su = new SubstitutionUtil();
        su.setExpression(filterExpression);
        su.setSubExpressions(expressions);
        su.evaluate();
        
        // Returns null when nothing was substituted, and substitution then stays off.
        modifiedfFilterExpression = su.getModifiedExpression("detected_CT_column_");
        
        if (modifiedfFilterExpression == null) {
            return;
        }
        
        if (log.isTraceEnabled()) {
            log.trace("modifiedfFilterExpression: " + modifiedfFilterExpression);
        }
        
        chemicalTermsSubstitution = true;
        // usedColumns indexes into ctColNames; e.g. used {2, 0} makes each row read column 2 as
        // value 0 and column 0 as value 1, matching detected_CT_column_0 and detected_CT_column_1
        // in isMatching.
        int[] usedColumns = su.getUsedColumns();
        int count = usedColumns.length;
        substitutedCTColumns = new String[count];
        
        for (int x=0; x < count; x++) {
            substitutedCTColumns[x] = ctColNames[usedColumns[x]];
        }
        // Only a completed substitution marks the columns initialised; the early returns leave the
        // work to be redone on the next search.
        chemTermColumnsInitialized = true;
    }


    /** Builds the SQL reading the substituted chemical terms columns of one <code>cd_id</code>. */    
    private void getRowReaderSQL() {
        // e.g. substituted columns A and B on table T give SELECT A,B FROM T WHERE cd_id=?.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        
        if (substitutedCTColumns != null) {
            for (int x=0; x < substitutedCTColumns.length; x++) {
                if (x > 0) {
                    sql.append(",");
                }
                sql.append(substitutedCTColumns[x]);
            }
        }
        sql.append(" FROM ");
        sql.append(structureTable);
        sql.append(" WHERE cd_id=?");
        rowReaderSQL = sql.toString();
        
        if (log.isDebugEnabled()) {
            log.debug("rowReaderSQL at init: " + rowReaderSQL);
        }
    }

    
    /**
     * Initializes the chemical terms filter for the molecule searches or for the evaluators.
     * 
     * @throws DatabaseSearchException
     */
    private void initChemTermFilter() throws DatabaseSearchException {
        // Sets up the chemical terms filter when it or the query emptiness changed since the last
        // search.
        if (prevEmptyQuery != null && prevEmptyQuery.booleanValue() != emptyQuery) {
            chemTermFilterInitialized = false;
        }
        
        prevEmptyQuery = emptyQuery;
        
        if (chemTermFilterInitialized) {
            return;
        }
        
        try {
            // Non-empty structure searches filter inside MolSearch; empty queries and similarity
            // search evaluate the expression with standalone evaluators in isMatching.
            if (!emptyQuery && searchOptions.getSearchType() != SIMILARITY) {
                setChemTermFilterForMolSearches();
            } else {
                initChemTermFilterForEvaluators();
            }
            
        } catch (ParseException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException(e.getMessage());
            
        } catch (SearchException e) {
            if (log.isErrorEnabled()) {
                log.error(e);
            }
            throw new DatabaseSearchException(e.getMessage());
        }
        
        chemTermFilterInitialized = true;
    }


    /**
     * Sets the filter expression, filter configuration and standardizer of each molecule search.
     * 
     * @throws SearchException
     */
    private void setChemTermFilterForMolSearches() throws SearchException {
        // Each thread gets the substituted expression when one exists, whose column references are
        // read from the target properties set in isMatching, together with the query standardizer
        // setup.
        for (int x=0; x < threadsCount; x++) {
            String filterLocal = (modifiedfFilterExpression == null) ? searchOptions.getChemTermsFilter() : modifiedfFilterExpression; 
            molSearch[x].setFilter(filterLocal);
            File config = null;
            
            if (filterConfigFile != null && filterConfigFile.length() > 0) {
                config = new File(filterConfigFile);
            }
            
            standardizer[x].setActiveGroup("query");
            standardizer[x].setInactiveTasks("removeexplicith");
            molSearch[x].setFilterConfig(config);
            molSearch[x].setStandardizer(standardizer[x], false, false);
        }        
    }


    /**
     * Initializes {@link Evaluator}s if certain conditions hold.
     * 
     * @throws ParseException
     */
    private void initChemTermFilterForEvaluators() throws ParseException {
        // Evaluators and contexts are created once per instance; the expression is compiled again
        // into each thread's ChemJEP on every call.
        String filterExpression = searchOptions.getChemTermsFilter();

        if (filterExpression != null) {            
            String filterLocal = (modifiedfFilterExpression == null) ? filterExpression : modifiedfFilterExpression;
            
            if (evaluator == null) {
                evaluator = new Evaluator[threadsCount];
                context = new MolContext[threadsCount];
                jep = new ChemJEP[threadsCount];
                
                for (int x=0; x < threadsCount; x++) {
                    evaluator[x] = new Evaluator(searchOptions.getChemTermsFilterConfig(), standardizer[x]);
                    context[x] = new MolContext();
                }
            }
            
            for (int x=0; x < threadsCount; x++) {
                jep[x] = evaluator[x].compile(filterLocal, MolContext.class);
            }
        }
    }


    /**
     * @return true if this table was changed since last time that it was opened, otherwise false
     */
    private boolean tableSettingsInvalid() {
        // Reports a change only when the same table is searched again and its timestamp differs
        // from the previous one; the current timestamp becomes the previous one in every case.
        boolean result = false;
        if (prevTableName != null && prevTableName.equals(structureTable)) {
            result = !TableInfo.checkTimeStamp(prevTimeStamp, timeStamp);
        } else {
            result = false;
        }
        prevTimeStamp = timeStamp;
        return result;
    }


    /**
     * Returns the identifiers of the structures contained in the searched table.
     * 
     * @return the identifiers of the structures contained in the searched table
     */
    private IntVector getAllIDs() throws SQLException {
        // For similarity, the ids scored by the threads; with a cache, its id list; otherwise
        // every cd_id read from the table.
        if (searchOptions.getSearchType() == SIMILARITY) {
            return allDissimID;
        }

        if (sCache != null) {
            return sCache.getAllIDs();
        }

        IntVector vector = new IntVector();
        String sql = "SELECT cd_id FROM " + structureTable;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery(sql);
            try {
                while (rs.next()) {
                    vector.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return vector;
    }


    /**
     * Gets the screen fingerprint from the query molecule.
     * 
     * @param mol the query molecule
     */
    final void getFingerprint(Molecule mol) {
        queryIsStructuralKey = false;
        
        // Duplicate search on Markush tables needs no fingerprint.
        if (searchOptions.getSearchType() == DUPLICATE && tableType == 3) {
            return;
        }
        
        // A supplied hash code skips generation, leaving the fingerprint fields as they were.
        if (preCalculatedHashCode == null) {
            boolean checkForStructuralKey = !isEnumeratedSearch && !isMarkushQuery;
            
            // Except in superstructure search, non-perfect search types and tables that screen
            // only the must fragment are screened with the fragment the query must contain.
            boolean mustFragmentForScreen = (!searchOptions.isPerfectSearchType() || 
                    TableInfo.hasOnlyMustFragmentForScreen(tableType)
                    ) && !searchOptions.isSuperstructureSearch();
            Molecule molToScreen = mustFragmentForScreen ? SearchUtil.getMustFragment(mol) : mol;
           
            // A full search screened by hash code compares the fingerprint the table stores, which
            // only query tables calculate as a query (FingerprintHandler.getFingerprints).
            int[][] fingerprints = cofp.getCombinedFingerprints(molToScreen, queryStructure,
                    hashCodeScreeningForFull ? tableType == 4 : queryModeBoolean,
                    checkForStructuralKey, true, tableType != 3);
            // fingerprints[1] is the full query fingerprint and fingerprints[0] the ring-free one.
            queryIsStructuralKey = cofp.queryIsKey();
            fingerprintInInts = fingerprints[1];
            fingerprintNoRings = fingerprints[0];

            fingerprint = BinaryDataUtil.getFingerprintInBytes(fingerprintInInts);

            // Reaction similarity also needs the reaction fingerprint; generation errors are only
            // logged.
            if (reactionTable && searchOptions.getSearchType() == SIMILARITY) {
                try {
                    reactionFingerprint.generate(queryMol);
                } catch (MDGeneratorException e) {
                    if (log.isErrorEnabled()) {
                        log.error(e);
                    }
                }
            }            
        }
    }


    /**
     * Gets the screen fingerprint from the query molecules obtained by enumerating the given Markush structure.
     * 
     * @param mol The Markush structure.
     */
    final void getEnumeratedFingerprint(Molecule mol) {
        // Combines the fingerprints of all Markush enumerations: AND for most types, keeping only
        // bits every enumerate sets, OR for superstructure. e.g. bits 1100 and 1010 give 1000 by
        // AND and 1110 by OR, which is why the AND case starts from all ones.
        int[] enumFp = new int[fpCount];

        if (searchOptions.getSearchType() != SUPERSTRUCTURE) {
            Arrays.fill(enumFp, 0xffffffff);
        }

        MolEnumerator enumerator = SearchEnumerator.createMarkushEnumerator(6201, mol);
        while (enumerator.hasMoreElements()) {
            Molecule eMol = enumerator.nextElement();
            int[] singleFP = cofp.getCombinedFingerprint(new MolHandler(eMol), null, false, false);
            for (int y = 0; y < fpCount; y++) {
                if (searchOptions.getSearchType() != SUPERSTRUCTURE) {
                    enumFp[y] &= singleFP[y];
                } else {
                    enumFp[y] |= singleFP[y];
                }
            }
        }

        fingerprintInInts = enumFp;
        fingerprint = BinaryDataUtil.getFingerprintInBytes(fingerprintInInts);
    }


    /**
     * A supplied hash code is used once and cleared; otherwise it is computed from the molecule
     * and fingerprint.
     */
    final int getHashCode(Molecule mol, int[] fp) {
        if (preCalculatedHashCode != null) {
            int hashCode = preCalculatedHashCode.intValue();
            preCalculatedHashCode = null;
            return hashCode;
        }
        return hc.getHashCode(mol, fp);
    }


    /**
     * Returns a supplied SMILES once, null for Markush queries or when none can be made, and
     * otherwise the ASCII bytes of a generated SMILES, which duplicate search compares byte for
     * byte with stored SMILES.
     */
    private final byte[] getSmiles(Molecule mol) {
        if (preCalculatedSmilesSet) {
            preCalculatedSmilesSet = false;
            return preCalculatedSmiles;
        }
        
        if (isMarkushQuery) {
            return null;
        }
        
        String smi = UpdateHandler.getSmiles(mol);

        if (smi == null) {
            return null;
        }

        try {
            return smi.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            assert false;
            return null;
        }
    }


    /**
     * Produces screenedVector, the candidates to match, and sets the screening flags. Empty-query
     * return-all lists every cache index or the filter ids; hash and database bitwise screening
     * run SQL; with a cache, bitwise screening is left to ABAS thread 0; similarity runs the
     * similarity threads; local screening tests fingerprint columns in Java. The list is then
     * narrowed by id lists and filter, and for later enumerated queries stripped of ids already
     * found.
     */
    void getCandidates() throws SQLException, DatabaseSearchException {
        isScreenedContainsIndices = false;
        screenMonitor.start();

        int searchType = searchOptions.getSearchType();

        isScreening = searchType != NO_SCREEN && searchType != SIMILARITY;
        isHashScreening = isScreening && (searchType == DUPLICATE || hashCodeScreeningForFull);
        isBitwiseScreening = isScreening && searchType != DUPLICATE && !hashCodeScreeningForFull;
        isBitwiseScreeningLocally = isBitwiseScreening && (!existsBitwiseAND || sCache != null);
        isBitwiseScreeningLocallyUsingCache = (isBitwiseScreening || hashCodeScreeningForFull) && sCache != null;
        // Cache similarity needs the cache to hold exactly fpCount fingerprint columns.
        isSimilarityCheckingFromCache = searchType == SIMILARITY && sCache != null && fpCount == sCache.getFPColumnCount();

        int maxResultCount = searchOptions.getMaxResultCount();
        // Presize: 10000 for similarity or no limit, otherwise twice the limit; e.g. limit 50
        // gives 100.
        int predictedSize = searchType == SIMILARITY ? 10000 : maxResultCount == 0 ? 10000 : 2*maxResultCount;

        if (sCache != null && noScreenReturnAll && filterVector == null) {
            fillScreenedVectorWithCandidateIndices();
        } else if (noScreenReturnAll && filterVector != null) {
            fillScreenedVectorWithFilterIndices();
        } else {
            boolean matchCountIncludesZero = false;
            if (searchOptions.getMatchCountOptions() != null) {
                matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
            }

            // An existing nonHits, as created by the enumeration pre-screen, is kept.
            if (nonHits == null) {
                nonHits = matchCountIncludesZero ? new IntVector() : null;
            }
            
            screenedVector = new IntVector(predictedSize);
            

            if (isHashScreening) {
                getScreenedInBatch(1, fpCount, null, - 1, -1, filterVector, screenedVector);
            } else if (isBitwiseScreeningLocallyUsingCache) {
                if (filterVector == null) {
                    fillScreenedVectorWithCandidateIndices();
                } else {
                    fillScreenedVectorWithFilterIndices();
                }
            } else if (isSimilarityCheckingFromCache) {
                checkSimilarityFromCache(screenedVector);
                // An exception recorded by a similarity thread is rethrown in runMode 0.
                if (runMode == RUN_MODE_SYNCH_COMPLETE && exception != null) {
                    throw new DatabaseSearchException(exception);
                }
            } else if (isBitwiseScreeningLocally) {
                // Local screening reads the first column group for all rows, then each further
                // group only for ids that passed, in IN lists of at most batchSize ids; e.g. 1200
                // survivors give batches of 500, 500 and 200.
                int firstColumn = 0;
                int columnCount = columnCountsAtScreenening[0];

                getScreenedInBatch(firstColumn, columnCount, null, - 1, 0, filterVector, screenedVector);

                for (int i = 1; i < columnCountsAtScreenening.length; i++) {
                    IntVector oldScreenedVector = screenedVector;
                    screenedVector = new IntVector(predictedSize);
                    firstColumn += columnCount;
                    columnCount = columnCountsAtScreenening[i];

                    int sizeOfNextPiece;
                    for (int nextIndexInOldVector = 0; nextIndexInOldVector < oldScreenedVector.size(); 
                         nextIndexInOldVector += sizeOfNextPiece) {
                       int sizeAhead = oldScreenedVector.size() - nextIndexInOldVector;
                       sizeOfNextPiece = sizeAhead > batchSize ? batchSize : sizeAhead;
                       getScreenedInBatch(firstColumn, columnCount, oldScreenedVector, nextIndexInOldVector, 
                               sizeOfNextPiece, filterVector, screenedVector);
                    }
                }
            } else {
                getScreenedInBatch(1, fpCount, null, - 1, - 1, filterVector, screenedVector);
            }

            if (nonHits != null) {
                nonHits.sort();
            }
        }
        
        if ("" != null && "".length() > 0 && (sCache != null || emptyQuery)) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, "");
        }
        
        // The id lists narrow the candidates; indices are converted to ids first so the lists
        // compare like with like.
        if (filterIDList != null || filterIDNotList != null) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterIDList, filterIDNotList);
        }
        
        // With a cache the filter was already applied when candidates were built from
        // filterVector, so this step is only for database screening.
        if (filterVector != null && sCache == null) {
            retrieveFinalizedIDs(screenedVector);
            
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterVector);
            
        }

        // Every enumerated query after the first skips candidates already in finalResultVector,
        // which enumeratedSearch keeps sorted for this binary search.
        if (isEnumeratedSearch) {
            if (firstEnumeratedStructure) {
                firstEnumeratedStructure = false;
                
            } else { // keeps only candidates not found yet
                IntVector newScreenedVector = new IntVector(screenedVector.size());
                int count = screenedVector.size();
                int identifier = -1;
                
                for (int x=0; x < count; x++) {
                    identifier = screenedVector.get(x);

                    if (finalResultVector.indexOfWithBinarySearch(identifier) == -1) {
                        newScreenedVector.addElement(identifier);
                    }
                }
                screenedVector = newScreenedVector;
            }
        }

        // For similarity the monitor is not stopped here; search1 sets its total from the search
        // time.
        if (searchType != SIMILARITY) {
            screenMonitor.stop();
        }

        if (log.isTraceEnabled()) {
            log.trace("screenedVector: " + screenedVector.toString());
        }
    }


    /**
     * Merge-intersects the sorted candidates with the sorted pre-enumeration screen, adding
     * candidates missing from the screen to nonHits as ids when nonHits exists. e.g. candidates
     * {1, 3, 5} and screen {3, 4, 5} give {3, 5}, and 1 joins nonHits.
     */
    private IntVector getIntersectedScreenedVector(IntVector candidatesVector, IntVector beforeEnumVector) {
        IntVector newNonHits = new IntVector();        
        IntVector newScreenedVector = new IntVector();
        IntVector beforeEnumVectorClone = beforeEnumVector.cloneIntVector();
        int afterEnumIndex = 0;
        candidatesVector.sort();
        
        if (!isScreenedContainsIndices) {
            // When candidates are ids, the pre-screen indices are turned into ids so both lists
            // hold the same kind of value.
            sCache.convertIndicesToID(beforeEnumVectorClone);
        }
        beforeEnumVectorClone.sort();        
        
        int afterEnumSize = candidatesVector.size();
        int beforeEnumSize = beforeEnumVectorClone.size();
        int beforeEnumIndex = 0;

        while (afterEnumIndex < afterEnumSize && beforeEnumIndex < beforeEnumSize) {
            int afterEnumValue = candidatesVector.get(afterEnumIndex);
            int beforeEnumValue = beforeEnumVectorClone.get(beforeEnumIndex);
            
            if (afterEnumValue < beforeEnumValue) {
                if (isScreenedContainsIndices) {
                    afterEnumValue = sCache.getID(afterEnumValue);
                }
                
                if (nonHits != null 
                        && nonHits.indexOfWithBinarySearch(afterEnumValue) == -1
                        && newNonHits.indexOfWithBinarySearch(afterEnumValue) == -1
                        ) {
                    newNonHits.add(afterEnumValue);
                }
                afterEnumIndex++;
            } else if (afterEnumValue > beforeEnumValue) {
                beforeEnumIndex++;
            } else { // afterEnumValue == beforeEnumValue  
                newScreenedVector.add(afterEnumValue);
                afterEnumIndex++;
                beforeEnumIndex++;
            }
        }
        
        while (afterEnumIndex < afterEnumSize) {
            int afterEnumValue = candidatesVector.get(afterEnumIndex);
            
            if (isScreenedContainsIndices) {
                afterEnumValue = sCache.getID(afterEnumValue);
            }
            
            if (nonHits != null 
                    && nonHits.indexOfWithBinarySearch(afterEnumValue) == -1
                    && newNonHits.indexOfWithBinarySearch(afterEnumValue) == -1) {
                newNonHits.add(afterEnumValue);        
            }
            afterEnumIndex++;
        }
        
        if (nonHits != null) {
            nonHits.addAll(newNonHits);
        }
        
        return newScreenedVector;
    }

    
    /**
     * Uses the enumeration pre-screen when present, otherwise the filter ids converted to cache
     * indices.
     */
    private void fillScreenedVectorWithFilterIndices() {
        if (beforeEnumScreenedVector != null) { // enumerated search
            screenedVector = beforeEnumScreenedVector;
        } else {
            screenedVector = new IntVector(filterVector.size());
            screenedVector.addAll(filterVector);
            sCache.convertIDsToIndices(screenedVector);
        }
        isScreenedContainsIndices = true;  
    }

    
    /**
     * Uses the enumeration pre-screen when present, otherwise every cache index.
     */
    private void fillScreenedVectorWithCandidateIndices() {
        if (beforeEnumScreenedVector != null) { // enumerated search
            screenedVector = beforeEnumScreenedVector;
        } else {
            screenedVector = sCache.getAllIndices();
        }
        isScreenedContainsIndices = true;
    }

    
    /**
     * Retrieves IDs only if they still contain indices.
     * 
     * @param list The list of identifiers / indices of potential similar structures.
     */
    private void retrieveFinalizedIDs(IntVector list) {
        // Converts in place and leaves isScreenedContainsIndices unchanged; callers clear it
        // themselves after converting.
        if (isScreenedContainsIndices) {
            sCache.convertIndicesToID(list);
        }
    }

    // ---- Batch screening.
    void getScreenedInBatch(int firstColumn, int columnCount,
                            IntVector oldScreenedVector,
                            int nextIndexInOldVector,
                            int sizeOfNextPiece,
                            IntVector filterVector,
                            IntVector screenedVector)
            throws SQLException, DatabaseSearchException {

        // Builds and runs one screening query and appends passing cd_ids to screenedVector. Local
        // screening selects the group's fingerprint columns and, after the first group, limits
        // rows to an IN list of earlier survivors; database screening adds cd_hash=? or one
        // bitwise test per fingerprint column. The test requires all query bits set in the target,
        // or for superstructure all target bits set in the query.
        final int searchType = searchOptions.getSearchType();
        final String filterTableName = "" != null && "".length() <= 0 ? null : "";
        final String filterTableLocal = filterTableName;
        final StringBuilder sb = new StringBuilder(64);
        //
        sb.append("SELECT ");
        sb.append(structureTable).append(".").append("cd_id");
        // add fp field columns
        if (isBitwiseScreeningLocally) {
            for (int i = firstColumn; i < (firstColumn + columnCount); i++) {
                sb.append(", ");
                sb.append(structureTable).append(".").append("cd_fp").append(i + 1);
            }
        }
        sb.append("\nFROM ");
        sb.append(filterTableLocal != null && sCache == null ? filterTableLocal + ", " : "");
        sb.append(structureTable);
        boolean thereIsCondition = false;
        //
        if (!everyTargetIsHit) {
            if (filterTableLocal != null && sCache == null) {
                sb.append(" WHERE\n");
                thereIsCondition = true;
                sb.append(filterTableLocal).append(".").append("cd_id");
                sb.append("=").append(structureTable).append(".").append("cd_id");
            }
            //
            if (isScreening) {
                if (isBitwiseScreeningLocally) {
                    // firstColumn 0 is the first pass, which reads every row.
                    if (firstColumn > 0) {
                        if (thereIsCondition) {
                            sb.append(" AND\n");
                        } else {
                            sb.append(" WHERE\n");
                        }
                        thereIsCondition = true;
                        sb.append(structureTable).append(".").append("cd_id");
                        sb.append(" IN (").append(oldScreenedVector.get(nextIndexInOldVector));
                        for (int i = nextIndexInOldVector + 1, last = nextIndexInOldVector + sizeOfNextPiece - 1; i <= last; i++) {
                            sb.append(",").append(oldScreenedVector.get(i));
                        }
                        sb.append(")");
                    }
                } else {
                    if (thereIsCondition) {
                        sb.append(" AND\n");
                    } else {
                        sb.append(" WHERE\n");
                    }
                    thereIsCondition = true;
                    if (isHashScreening) {
                        sb.append("\n\t").append(structureTable).append(".").append("cd_hash");
                        sb.append("=?");
                    } else {
                        for (int i = 1; i <= fpCount; i++) {
                            if (i > 1) {
                                sb.append(" AND ");
                            }
                            if (existsBitwiseANDOperator) {
                                sb.append("\n\t(").append(structureTable).append(".").append("cd_fp").append(i).append(" & ?) = ");
                                if (rdbms != 3) {
                                    if (searchType == SUPERSTRUCTURE) {
                                        sb.append("cd_fp").append(i);
                                    } else {
                                        sb.append("?");
                                    }
                                } else {
                                    if (searchType == SUPERSTRUCTURE) {
                                        sb.append("(").append("cd_fp").append(i).append(" | 0)"); // this compares long with long
                                    } else {
                                        sb.append("(? | 0)"); // this compares long with long
                                    }
                                }
                            } else {
                                // Without an operator the named AND function is called with the
                                // query value written into the SQL text.
                                int part = fingerprintInInts[i - 1];
                                sb.append("\n\t").append(nameOfBitwiseANDFunction).append("(");
                                sb.append(structureTable).append(".").append("cd_fp").append(i);
                                if (searchType == SUPERSTRUCTURE) {
                                    sb.append(",").append(part).append(") = ").append("cd_fp").append(i);
                                } else {
                                    sb.append(",").append(part).append(") = ").append(part);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (whereClause != null && whereClause.length() > 0) {
            if (!thereIsCondition) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append(whereClause);
        }

        sb.append("\n");

        final String sql = sb.toString();
        if (log.isDebugEnabled()) {
            log.debug("in getScreenedInBatch sql: " + sql);
        }

        PreparedStatement pstmt = null;
        // Reuse requires identical SQL text, since columns, IN lists and conditions change with
        // the query and the pass.
        if (usePreparedStatements && pstmtForScreening != null && pstmtSQLForScreening.equals(sql)) {
            pstmt = pstmtForScreening;
        } else {
            pstmt = con.prepareStatement(sql);
            // switch on block fetching if number of required rows is not determined
            DatabaseOptions.setFetchSize(pstmt, 2000, rdbms);
            pstmtForScreening = pstmt;
            pstmtSQLForScreening = sql;
        }
        // Binding mirrors the SQL: the hash once, or each query int once for superstructure and
        // twice otherwise, as mask and expected value.
        if (!everyTargetIsHit) {
            if (searchType == DUPLICATE || hashCodeScreeningForFull) {
                pstmt.setInt(1, hash);
            } else if (isScreening && !emptyQuery && !isBitwiseScreeningLocally && existsBitwiseANDOperator) {
                // query parameters
                // structure screens
                int j = 1;
                for (int i = 0; i < fpCount; i++) {
                    int part = fingerprintInInts[i];
                    pstmt.setInt(j++, part);
                    if (searchType != SUPERSTRUCTURE) {
                        pstmt.setInt(j++, part);
                    }
                }
            }
        }
        // No-ABAS search and empty queries take rows directly as results, so the row count is
        // capped at the maximum result count; 0 means no limit in JDBC.
        if (searchType == NO_ABAS || emptyQuery) {
            pstmt.setMaxRows(searchOptions.getMaxResultCount());
        }
        ResultSet rs = pstmt.executeQuery();
        try {
            // Sorted once so each row's id is checked by binary search.
            if (filterVector != null) {
                filterVector.sort();
            }
            int id;
            if (isBitwiseScreeningLocally) {
                final int fpStart = 2;
                while (!stopRequested && rs.next()) {
                    id = rs.getInt(1);
                    if (filterVector != null && filterVector.indexOfWithBinarySearch(id) == -1) {
                        continue;
                    }
                    if (dbFPMatchesQueryFP(rs, fpStart, firstColumn, columnCount)) {
                        screenedVector.addElement(id);
                    }
                }
            } else {
                while (!stopRequested && rs.next()) {
                    id = rs.getInt(1);
                    if (filterVector != null && filterVector.indexOfWithBinarySearch(id) == -1) {
                        continue;
                    }
                    screenedVector.addElement(id);
                }
            }
        } finally {
            rs.close();
            // Without reuse the statement is closed here; with reuse close() closes the kept one.
            if (!usePreparedStatements) {
                pstmt.close();
            }
        }
    }
 // getScreenedInBatch

    final boolean dbFPMatchesQueryFP(ResultSet rs, int fpStartInRS, int firstColumn, int columnCount) throws SQLException {
        // Tests one column group in Java, reading columns from fpStartInRS on: each target int
        // must contain all query bits, or for superstructure the query must contain all target
        // bits. e.g. query 0110 and target 0111 pass substructure (AND gives 0110) but fail
        // superstructure (AND is not 0111).
        for (int i = 0; i < columnCount; i++) {
            int dbCol = rs.getInt(fpStartInRS + i);
            int queryCol = fingerprintInInts[firstColumn + i];
            int expectedResult = 0;
            if (searchOptions.getSearchType() == SUPERSTRUCTURE) {
                // in case of AND on BCFP part: if the result is not queryCol and db col has more bits, then
                // also more bits are set in result
                expectedResult = dbCol;
            } else {
                expectedResult = queryCol;
            }
            if ((dbCol & queryCol) != expectedResult) {
                return false;
            }
        }
        return true;
    }


    /**
     * Scans descriptor rows from the database, limited by the filter query and id list, computes
     * each dissimilarity to the query descriptor and records hits at or under the threshold that
     * also pass the chemical terms filter. It stops at the result limit unless non-hits are
     * wanted, and at the time limit; generator, reader and search errors become
     * DatabaseSearchException.
     */
    private void screenMD() throws SQLException, DatabaseSearchException {
        try {
            setProgressMessage("Molecular Descriptor screening");
            hits = 0;

            final MDTableHandler mdth = new MDTableHandler(connectionHandler, structureTable, cartridgeMode);
            final MolecularDescriptor queryDesc = mdth.createMD(searchOptions.getDescriptorName());
            if (searchOptions.getDescriptorConfig() != null) {
                queryDesc.setScreeningConfiguration(searchOptions.getDescriptorConfig());
            }
            final Molecule mol = queryMol;
            queryDesc.generate(mol);
            if (log.isDebugEnabled()) {
                final String s = queryDesc.toString();
                log.debug("query " + s + "...");
            }

            final MDDBReader reader = new MDDBReader(structureTable, connectionHandler, new String[]{searchOptions.getDescriptorName()}, /*
             * sqlWhere
             */ searchOptions.getFilterQuery(), filterIDList, cartridgeMode);
            try {
            reader.setGenerateId(false);
            reader.setCloneResult(false);

            maxTimeReached = false;

            MDSet mdSet = null;
            float dissim;
            while ((mdSet = reader.next()) != null && !maxTimeReached) {
                dissim = queryDesc.getDissimilarity(mdSet.getDescriptor(0), 0);
                if (log.isTraceEnabled()) {
                    log.trace("dissim= " + dissim + ", sim=" + (1 - dissim));
                }
                boolean hit = dissim <= searchOptions.getDissimilarityThreshold();
                final int id = mdSet.getId();
                if (hit && searchOptions.getChemTermsFilter() != null) {
                    hit &= checkFilter(reader.getLastID());
                }
                if (hit) {
                    finalResultVector.addElement(id);
                    dissimVector.addElement(dissim);
                    ++hits;
                    final int maxResultCount = searchOptions.getMaxResultCount();
                    // With non-hits requested the loop continues past the limit, since every
                    // descriptor's dissimilarity is needed.
                    maxResultCountReached = maxResultCount != 0 && hits >= maxResultCount && !searchOptions.isReturnsNonHits();
                    if (maxResultCountReached) {
                        break;
                    }
                }

                if (searchOptions.isReturnsNonHits()) {
                    allDissimID.addElement(id);
                    allDissimDissim.addElement(dissim);
                }

                final long maxTime = searchOptions.getMaxTime();
                if (maxTime > 0) {
                    long timePassed = System.currentTimeMillis() - startTime;
                    maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                }
            } // while

            } finally {
                reader.close();
            }
            setProgressMessage("");
        } catch (MDGeneratorException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } catch (MDReaderException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } catch (SearchException exc) {
            if (log.isErrorEnabled()) {
                log.error("Error", exc);
            }
            throw new DatabaseSearchException(exc.getMessage(), exc);
        } finally {
            // checkFilter may have prepared the SMILES reading statement; it is closed here.
            if (pstmtForSmilesRead != null) {
                pstmtForSmilesRead.close();
            }
        }
    }


    /**
     * Checks whether the structure of a given row in the cd table matches the query.
     *
     * @param id identifier of a given row in the cd table
     * @return <code>true</code> if the stored structure matches; <code>false</code> otherwise
     */
    private boolean checkFilter(final int id) throws SQLException, SearchException, DatabaseSearchException {
        // Loads the target structure by cd_id, from the cache, else from cd_smiles, else from
        // cd_structure, and matches it with thread 0's searcher. Only structures read from
        // cd_structure are treated as not yet standardized; missing or unreadable structures fail
        // the filter.
        String dbMolString = null;
        boolean isSmiles = true;

        if (sCache != null) { // it means, filtering is made locally
            int idx = sCache.findID(id);
            if (idx != -1) {
                byte[] data = sCache.getStructureStringInBytes(idx);
                if (data != null) {
                    try {
                        dbMolString = new String(data, "ASCII");
                    } catch (UnsupportedEncodingException unsEncExc) {
                        if (log.isDebugEnabled()) {
                            log.debug(unsEncExc);
                        }
                    }
                }
            }
        } else { // try to read the smiles from the cd_smiles field, this way it is faster
            if (pstmtForSmilesRead == null) {
                final String sql = "select " + "cd_smiles" + " from " + structureTable + " where " + "cd_id" + " = ?";
                pstmtForSmilesRead = con.prepareStatement(sql);
            }
            pstmtForSmilesRead.setInt(1, id);

            ResultSet rs = pstmtForSmilesRead.executeQuery();
            try {
                if (rs.next()) {
                    dbMolString = rs.getString(1);
                }
            } finally {
                rs.close();
            }
        }

        // if not found, then read from the molecular column
        if (dbMolString == null) {
            final String sql = "select " + "cd_structure" + " from " + structureTable + " where " + "cd_id" + " = " + id;

            Statement stmt = con.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    if (rs.next()) {
                        byte[] data = DatabaseTools.readBytes(rs, 1);
                        if (data != null) {
                            try {
                                dbMolString = new String(data, "ASCII");
                            } catch (UnsupportedEncodingException unsEncExc) { // impossible
                                if (log.isDebugEnabled()) {
                                    log.debug(unsEncExc);
                                }
                            }
                            isSmiles = false;
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }

        if (dbMolString == null) {
            return false;
        }

        Molecule mol;
        try {
            mol = MolImporter.importMol(dbMolString);
        } catch (IOException e) {
            return false;
        }
        return isMatching(mol, 0, isSmiles, id, null);
    }



    /**
     * Starts the database path with one reusable target object.
     */
    private void searchInDB(IntVector screened, IntVector noSmiles, boolean searchUsingOriginalTarget)
            throws SQLException, MolFormatException, IOException, DatabaseSearchException {
        Molecule dbMol = new RgMolecule();
        retrieveBatchAndSearch(searchUsingOriginalTarget, screened, noSmiles, dbMol);
    }


    private void retrieveBatchAndSearch(final boolean searchUsingOriginalTarget,
                                        final IntVector screened,
                                        final IntVector noSmiles,
                                        Molecule dbMol
    ) throws SQLException, UnsupportedEncodingException, DatabaseSearchException {
        // Reads candidate rows one id at a time and matches them on the calling thread. Rows
        // without cached SMILES are deferred into noSmiles unless original targets are read, and
        // similarity rows get Tanimoto from the selected fingerprint columns. An error on a row
        // goes through handleQTCError, and the row is skipped when halting does not apply.
        final int searchType = searchOptions.getSearchType();
        final String filterExpression = searchOptions.getChemTermsFilter();

        String sql = createSqlForBatchReading(searchUsingOriginalTarget);
        PreparedStatement pstmt = con.prepareStatement(sql);

        CxsmilesImport cxsmi = new CxsmilesImport();
        int count = 0;
        byte[] targetAsBytes = null;

        try {
            final int screenedCountLocal = screened.size();
            for (int i = 0; !maxResultCountReached && !maxTimeReached && i < screenedCountLocal; i++) {

                    if (noSmiles != null) {
                        // it means, we are searching using the smiles written into cd_smiles column.
                        screenedHandler.incTotalScreenedCount(1);
                    }
                final int id = screened.elementData[i];

                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                try {
                    while (!stopRequested && rs.next()) {
                        currentId = -1;
                        if (count++ % 100 == 0) {
                            checkTimeout();
                        }
                        boolean found = true;
                        final int idRs = rs.getInt(1);
                        currentId = idRs;

                        int offset = 1;
                        String chiralFlag = null;

                        if (searchType != SIMILARITY || filterExpression != null) {

                            targetAsBytes = DatabaseTools.readBytes(rs, 2);

                            if (targetAsBytes == null && !searchUsingOriginalTarget) {
                                noSmiles.addElement(idRs);
                                continue;
                            }

                            // offset is the column before the fingerprint columns: 1 when only
                            // cd_id was read, 2 after the SMILES, 3 after cd_structure and
                            // cd_flags.
                            if (!searchUsingOriginalTarget) {
                                offset = 2;
                            } else {
                                offset = 3;
                                if (!cartridgeMode) {
                                    chiralFlag = rs.getString(3);
                                } else {
                                    chiralFlag = null;
                                }
                            }
                        }

                        float dissimilarity = 0;
                        if (searchType == SIMILARITY) {
                            final double similarity = getSimilarityFromRS(rs, offset);
                            dissimilarity = 1.0f - (float) similarity;

                            boolean hit = dissimilarity <= searchOptions.getDissimilarityThreshold();
                            if (!hit) {
                                found = false;
                            }
                            if (searchOptions.isReturnsNonHits()) {
                                allDissimID.addElement(idRs);
                                allDissimDissim.addElement(dissimilarity);
                            }
                        }
                        if (searchType != SIMILARITY || filterExpression != null) {
                            try {
                                if (!searchUsingOriginalTarget) {

                                    // Identical SMILES bytes settle a duplicate without a graph
                                    // match.
                                    if (searchType == DUPLICATE && smiles != null && Arrays.equals(targetAsBytes, smiles)) {
                                        found &= true;
                                    } else {
                                        boolean enumeratedSmarts = false;
                                        if (markushTable) {
                                            // Markush duplicate search parses the Markush itself;
                                            // other searches match against its supergraph.
                                            if (searchType == DUPLICATE) {
                                                dbMol = getMolecule(targetAsBytes, true);
                                            } else {
                                                dbMol = markushHandlerCache.parseWithCompatibleHandler(targetAsBytes).getSupergraph();
                                            }
                                        } else { // standard SMILES
                                            if (tableType == 4) {
                                                enumeratedSmarts = true;
                                            } else {
                                                String strData = new String(targetAsBytes, "ASCII");

                                                cxsmi.readMol(strData, dbMol);

                                            }
                                        }
                                        if (!enumeratedSmarts) {
                                            found &= isMatching(dbMol, 0, true, idRs, null);
                                        } else {
                                            String strData = new String(targetAsBytes, "ASCII");

                                            found &= isMatchingEnumQueryTable(strData, 0, true, idRs, null);
                                        }
                                    }
                                } else {
                                    dbMol = MolImporter.importMol(targetAsBytes);
                                    // A 'c' in cd_flags marks the target as absolute stereo.
                                    if (chiralFlag != null && chiralFlag.indexOf('c') != -1) {
                                        dbMol.setAbsStereo(true);
                                    }
                                    // Query table targets are enumerated before matching.
                                    boolean enumerate = tableType == 4;
                                    found &= isMatching(dbMol, 0, false, idRs, null, enumerate);
                                }
                            } catch (Exception e) {
                                try {
                                    handleQTCError(queryMol != null ? exportToMrv(queryMol) : "", e, id, count);
                                    found = false;
                                } catch (Exception ex) {
                                    throw new DatabaseSearchException("An error occured for structure with cd_id: " + id, ex);
                                }
                            }
                        }

                        if (found) {
                            // With indices in the screened list the hit is stored as a cache
                            // index, matching the later index-to-id conversion of resultVector.
                            if (isScreenedContainsIndices) {
                                addHit(sCache.findID(idRs), idRs);
                            } else {
                                addHit(idRs);
                            }
                            if (searchType == SIMILARITY) {
                                dissimVector.addElement(dissimilarity);
                            }
                        }

                        final long maxTime = searchOptions.getMaxTime();
                        if (maxTime > 0) {
                            long timePassed = System.currentTimeMillis() - startTime;
                            maxTimeReached = maxTime != 0 && timePassed >= maxTime;
                        }

                        // Similarity keeps reading so every score is recorded; other types stop
                        // the row loop at a limit, and the outer loop's condition then ends too.
                        if ((maxResultCountReached || maxTimeReached) && searchType != SIMILARITY) {
                            break;
                        }
                    } // while
                } catch (SQLException unexpectedException) {
                    // A database error on one id is reported and the next id is tried unless
                    // halting applies.
                    try {
                        handleUnexpectedError(unexpectedException);
                    } catch (Exception e) {
                        throw new DatabaseSearchException("An error occured for structure with cd_id: " + id, e);
                    }
                } finally {
                    rs.close();
                }
            } // for i
        } finally {
            pstmt.close();
        }
    }


    /**
     * Splits the stored value on the SMARTS separator and matches each part as a query molecule,
     * in stored order; the first match decides.
     */
    private boolean isMatchingEnumQueryTable(String dbString, int threadNumber, boolean standardized, int cd_id, ArrayList<Object> ctData) throws SearchException, MolFormatException, DatabaseSearchException {
        StringTokenizer st = new StringTokenizer(dbString, JChemCache.SMARTS_SEPARATOR);
        String smarts;
        Molecule dbMol;

        while (st.hasMoreTokens()) {
            smarts = st.nextToken();
            dbMol = new MolHandler(smarts, true).getMolecule();
            if (isMatching(dbMol, threadNumber, standardized, cd_id, ctData)) {
                return true;
            }
        }
        return false;
    }


    /**
     * With enumeration each enumerate of the stored target is matched unstandardized and the first
     * match decides; an enumeration option of 0 means plain matching.
     */
    private boolean isMatching(Molecule dbMol, int threadNumber, boolean standardized, int cd_id, ArrayList<Object> ctData,boolean enumerateDBMol) throws SearchException, DatabaseSearchException {
        int enumerationOption = enumerateDBMol ?
                SearchUtil.getEnumerationOption(
                        searchOptions.isExactQueryAtomMatching(),
                        searchOptions.isExactBondMatching(),
                        searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON,
                        0
                ) :
                0;
        if (enumerationOption == 0) {
            return isMatching(dbMol, threadNumber, standardized, cd_id, ctData);
        }
        SearchEnumerator enumerator = new SearchEnumerator(enumerationOption, dbMol);
        while (enumerator.hasMoreElements()) {
            final Molecule enumeratedQuery = enumerator.nextElement();
            if (isMatching(enumeratedQuery, threadNumber, false /*not standardized (as aromatic bonds are not needed)*/, cd_id, ctData)) {
                return true;
            }
        }
        return false;
    }

    // ---- Matching; licence and search-rate check.
    /**
     * Matches a database molecule against the current query.
     * @param dbMol the database molecule against which the current query is matched
     * @param thread index of the searching thread
     * @param standardized true if dbMol is already standardized
     * @param cd_id the database id of the structure
     * @param ctData chemical terms values to set on the target, or null
     * @return true if the search matches, false otherwise
     * @throws beldetia.sss.search.SearchException
     */
    private boolean isMatching(Molecule dbMol, int thread, boolean standardized, int cd_id, ArrayList<Object> ctData) throws SearchException, DatabaseSearchException {
        // An empty target never matches a non-empty query.
        if (dbMol.getAtomCount() == 0 && !emptyQuery) {
            return false;
        }

        boolean match;

        // The formula filter runs first; with an empty query passing it is a hit. The formula
        // matcher is shared by all threads, so it is locked.
        if (formulaSearch != null) {
            synchronized (formulaSearch) {
                formulaSearch.setTarget(dbMol.getFormula());
                if (!formulaSearch.isMatching()) {
                    return false;
                }
                if (emptyQuery) {
                    return true;
                }
            }
        }

        // Substituted chemical terms values become target properties; a null value rejects the
        // target.
        if (chemicalTermsSubstitution && (ctData != null)) {
            for (int x = 0; x < ctData.size(); x++) {
                Object data = ctData.get(x);
                if (data == null) {
                    return false;
                }
                String key = "detected_CT_column_" + x;
                dbMol.setPropertyObject(key, data);
            }
        }

        // Query table targets are standardized without the optional tasks.
        if (!standardized) {
            boolean optionals = true;
            if (tableType == 4) {
                optionals = false;
            }
            TableInfo.standardize(dbMol, standardizer[thread], optionals);
        }
        // Resets the thread's standardizer to the query group after target standardization.
        standardizer[thread].setActiveGroup("query");
        standardizer[thread].setInactiveTasks("removeexplicith");

        // For tautomer duplicate search the searcher is told whether the target is Markush, and
        // the target is turned into its generic tautomer unless the original query is compared.
        if (tautomerDuplicateSearch) {
            molSearch[thread].setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(dbMol));
            if (!tautomerDupSearchUsesOrigQuery) {
                dbMol = calcGenericTautomer(dbMol);
            }
        }

        // Structure matching runs unless the query is empty or the search is similarity while a
        // chemical terms filter exists; in that case the compiled expression alone decides.
        if ((!emptyQuery && searchOptions.getSearchType() != SIMILARITY)
                || searchOptions.getChemTermsFilter() == null) {
            molSearch[thread].setTarget(dbMol);
            MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
            String matchCountRelation = matchCountOptions != null ? matchCountOptions.getMatchCountRelation() : null;
            if (matchCountRelation == null) {
                match = molSearch[thread].isMatching();
            } else {
                // Match count mode 0 checks a range with inclusive flags; other modes compare
                // against one limit using the relation.
                if (matchCountOptions.getMode() == 0) {
                    match = molSearch[thread].isMatchCountBetween(matchCountOptions.getMatchCountLowLimit(), matchCountOptions.isMatchCountLowLimitInclusive(),
                                                                  matchCountOptions.getMatchCountHighLimit(), matchCountOptions.isMatchCountHighLimitInclusive());
                } else {
                    int matchCountHitLimit = matchCountOptions.getMatchCounthitLimit();
                    match = molSearch[thread].isMatchCountInRelation(matchCountRelation, matchCountHitLimit);
                }
            }
        } else {
            context[thread].setMolecule(dbMol);
            try {
                match = jep[thread].evaluate_boolean(context[thread]);
            } catch (ParseException e) {
                throw new SearchException("Error evalutaing Chemical Terms Expression for strucutre " + cd_id,e);
            }
        }
        if (markushTable) { //don't hold the reference to the target molecule
            molSearch[thread].setTarget(null);
        }
        return match;
    }




    /**
     * Runs ABAS threads over screenedVector and joins them in order; after an interrupt each
     * remaining thread is halted before being joined and the interrupt status is restored. In
     * synchronous mode a stored thread exception is rethrown.
     */
    private void searchInCache(IntVector noSmiles) throws DatabaseSearchException, SQLException {
        if (chemicalTermsSubstitution) {
            rowReaderPreparedStatement = con.prepareStatement(rowReaderSQL);
            if (log.isDebugEnabled()) log.debug("chemicalTermsSubstitution=true\nprepared statement:" + rowReaderSQL);
        }
        startABASThreads(screenedVector, noSmiles);
        boolean interrupted = false;

        for (int x = 0; x < threadsCount; x++) {
            synchronized (thread[x]) {
                try {
                    if (interrupted) {
                        thread[x].halt();
                    }
                    thread[x].join();
                } catch (InterruptedException e) {
                    interrupted = true;
                    Thread.currentThread().interrupt();
                    if(log.isInfoEnabled()){
                        log.info("Current thread interrupted", e);
                    }
                    thread[x].halt();
                }
            }
        }
        getOriginalDissimilarityValues();
        if (chemicalTermsSubstitution) {
            rowReaderPreparedStatement.close();
        }
        if (runMode == RUN_MODE_SYNCH_COMPLETE && exception != null) {
            throw new DatabaseSearchException(exception);
        }
    }





    /**
     * When dissimilarities are aligned with the screened list, rebuilds them aligned with
     * resultVector by finding each hit's position in screenedVector. e.g. screened {5, 9, 12} with
     * {0.1, 0.3, 0.2} and hits {12, 5} give {0.2, 0.1}.
     */
    private void getOriginalDissimilarityValues() {
        if ((dissimVector != null) && (dissimVector.size() >= screenedVector.size())) {
            FloatVector newDissim = new FloatVector();
            for (int i = 0; i < resultVector.size(); i++) {
                newDissim.addElement(dissimVector.elementAt(screenedVector.indexOf(resultVector.get(i))));
            }
            dissimVector = newDissim;
        }
    }


    /**
     * Sets maxTimeReached from the elapsed time; a limit of 0 or less disables the check.
     */
    private void checkMaxTime() {
        long maxTime = searchOptions.getMaxTime();
        if (maxTime <= 0) {
            return;
        }
        long timePassed = new Date().getTime() - this.startTime;
        maxTimeReached = (maxTime == 0) ? false : timePassed >= maxTime;
    }


    /**
     * It is a shortcut for addHit(int identifier, int cd_id)
     * @param identifier The identifier of a molecule which is matching
     */
    private void addHit(int identifier) {
        // Uses the same value as result identifier and as the published cd_id.
        addHit(identifier, identifier);
    }


    /**
     * Must be called only when resultVector is already locked.
     * @param identifier The identifier of a molecule which is matching, and becomes a part of the result.
     * @param cd_id The id added to the progressive return queue
     */
    private void addHit(int identifier, int cd_id) {
        // Records the first hit time, then under the queue lock enforces the limit: at hits ==
        // limit further hits are dropped, and the hit bringing the count to the limit sets
        // maxResultCountReached. e.g. with limit 3 the third hit sets the flag and a fourth is
        // ignored. Progressive mode publishes the cd_id, while resultVector gets the identifier,
        // which may be a cache index.
        if (firstHitTime == 0) {
            firstHitTime = System.currentTimeMillis() - screenAndAbasStartTime;
        }
        int maxResultCount = searchOptions.getMaxResultCount();
        synchronized (progressiveReturnArray) {
            if (maxResultCount != 0 && !searchOptions.isReturnsNonHits()) {
                if (hits == maxResultCount) {
                    return;
                }
                maxResultCountReached = (hits == maxResultCount - 1);
            }
            hits++;
            if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
                progressiveReturnArray.add(cd_id);
            }
            resultVector.addElement(identifier);
        }
    }


    /**
     * Creates every worker with one shared queue handler sized to the candidate count, at the
     * caller's priority, then starts them from the last to the first, so thread 0, which screens,
     * starts last.
     */
    private void startABASThreads(IntVector screenedCandidate, IntVector noSmiles) {
        int packageSize = markushTable ? 1 : 25;
        ScreenedQueueHandler screenedQueueHandler = new ScreenedQueueHandler(threadsCount, screenedCandidate.size(), packageSize);

        int priority = Thread.currentThread().getPriority();
        for (int thread = 0; thread < threadsCount; thread++) {

            ABASThread at = new ABASThread(thread, priority, screenedCandidate, screenedQueueHandler, noSmiles, fingerprintInInts, fingerprintNoRings, hashCodeScreeningForFull);
 
            this.thread[thread] = at;
        }
        screenAndAbasStartTime = System.currentTimeMillis();
        for (int threadnum = threadsCount - 1; threadnum >= 0; threadnum--) { //start the last one first
            thread[threadnum].start();
        }
    }


    /**
     * Splits count positions into threadsCount slices, rounding the slice size up so every
     * position is covered; e.g. 10 positions on 4 threads give step 3 and slices 0-3, 3-6, 6-9 and
     * 9-10.
     */
    private void startSimilarityThreads(int count) {
        int initialCapacity = Math.min(count / threadsCount, 10000 / threadsCount) + 1; //caps the initial capacity
        int step = count / threadsCount;
        if (step * threadsCount != count) { //every element must be processed
            step++;
        }
        for (int x = 0; x < threadsCount; x++) {
            SimilarityThread st = new SimilarityThread();
            st.setPriority(Thread.currentThread().getPriority());
            simThread[x] = st;
            st.screened = new IntVector(initialCapacity);
            simScreened[x] = st.screened;
            st.dissimVector = new FloatVector(initialCapacity);
            simDissimVector[x] = st.dissimVector;
            st.canRun = true;
            st.counter = step * x;
            st.limit = Math.min(count, step * (x + 1));
        }
        for (int x = 0; x < threadsCount; x++) {
            simThread[x].start();
        }
    }



    /**
     * Locks the class so statistics from concurrent searches do not interleave on standard error.
     */
    private static synchronized void writeToStdErr(StringBuilder sb) {
        System.err.println(sb);
    }


    /**
     * Scores the filter ids or every cache position with similarity threads, joins them, then
     * concatenates each thread's hits and dissimilarities in thread order, which keeps the two
     * aligned.
     */
    private void checkSimilarityFromCache(IntVector screenedVector) {
        int count = 0;
        if (filterVector != null) {
            count = filterVector.size();
        } else {
            count = sCache.getStructureCount();
        }

        simScreened = new IntVector[threadsCount];
        simDissimVector = new FloatVector[threadsCount];
        simThread = new SimilarityThread[threadsCount];

        startSimilarityThreads(count);
        boolean interrupted = false;
        for (int x = 0; x < threadsCount; x++) {
            synchronized (simThread[x]) {
                try {
                    if (interrupted) {
                        simThread[x].halt();
                    }
                    simThread[x].join();
                } catch (InterruptedException e) {
                    interrupted = true;
                    Thread.currentThread().interrupt();
                    simThread[x].halt();
                    if (log.isInfoEnabled()) {
                        log.info("Current thread is interrupted", e);
                    }
                }
            }
        }

        for (int x = 0; x < threadsCount; x++) {
            screenedVector.addAll(simScreened[x]);
            dissimVector.addAll(simDissimVector[x]);
            simScreened[x] = null;
            simDissimVector[x] = null;
        }

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < dissimVector.size(); i++) {
                sb.append(dissimVector.elementAt(i));
                sb.append("\t");
            }
            log.debug("Screened vector: " + Dumper.dumpIntArray(screenedVector.toArray()) + "\n Dissimilarity: " + sb.toString());
        }
    }


    /*
     * Joins the dissimilarity metric and its parameters with the factory separator,
     * unless the parameters already start with it.
     */
    private String getMetricStringWithParameters() {
        // e.g. metric M with parameters p1 gives M, the factory separator and p1; parameters
        // already starting with the separator are appended directly.
        String metric = searchOptions.getDissimilarityMetric();
        String param = searchOptions.getDissimilarityMetricParameters();
        if ((param == null) || (param.length() == 0)) {
            return metric;
        }
        String separator = param.charAt(0) == SimilarityCalculatorFactory.SEPARATOR.charAt(0) ? ""
                : SimilarityCalculatorFactory.SEPARATOR;

        return metric + separator + param;
    }


    /**
     * Reads cfpCount fingerprint ints after the given column offset and computes Tanimoto against
     * the query bytes over 4 * cfpCount bytes.
     */
    private double getSimilarityFromRS(java.sql.ResultSet rs, int offset) throws SQLException {
        int[] ints = new int[cfpCount];
        for (int i = 0; i < cfpCount; i++) {
            ints[i] = rs.getInt(i + offset + 1);
        }

        byte[] bytes = BinaryDataUtil.getFingerprintInBytes(ints);

        return Similarity.getTanimoto(
                bytes,
                fingerprint,
                4 * cfpCount);
    }


    /*
     * Builds the SQL reading one row by cd_id; structure and fingerprint columns
     * are selected only when the search type needs them.
     */
    String createSqlForBatchReading(boolean searchUsingOriginalTarget) {
        // Only cd_id is selected for no-ABAS search, empty queries without filter and cache
        // similarity. The structure column is cd_markush for Markush tables, cd_smarts for query
        // tables and cd_smiles otherwise, or cd_structure and cd_flags (the indexed column in
        // cartridge mode) for original targets; similarity adds the cfpCount fingerprint columns.
        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT ");
        sb.append(structureTable).append(".cd_id");
        String filterExpression = searchOptions.getChemTermsFilter();
        if (!(searchOptions.getSearchType() == NO_ABAS
                || (emptyQuery && (filterExpression == null)) || isSimilarityCheckingFromCache)) {
            if ((searchOptions.getSearchType() != SIMILARITY) || (filterExpression != null)) {
                sb.append(",");
                if (!searchUsingOriginalTarget) {
                    sb.append(structureTable);
                    sb.append(".");
                    if (markushTable) {
                        sb.append("cd_markush");
                    } else if (tableType == 4) {
                        sb.append("cd_smarts");
                    } else {
                        sb.append("cd_smiles");
                    }
                } else {
                    if (!cartridgeMode) {
                        sb.append("cd_structure");
                        sb.append(",");
                        sb.append("cd_flags");
                    } else {
                        sb.append(cartridgeIndexedTable).append(".").append(cartridgeIndexedColumn);
                    }

                }    
            }

            if (searchOptions.getSearchType() == SIMILARITY) {
                for (int i = 0; i < cfpCount; i++) {
                    sb.append(",");
                    sb.append(structureTable).append(".");
                    sb.append("cd_fp");
                    sb.append(i + 1);
                }
            }
        }
        sb.append("\nFROM ");
        sb.append(structureTable);
        if (cartridgeMode) {
            sb.append(",").append(cartridgeIndexedTable);
        }
        sb.append("\nWHERE ");
        if (cartridgeMode) {
            sb.append(cartridgeIndexedTable).append(".ROWID=").append(structureTable).append(".RID AND ");
        }
        sb.append(structureTable).append(".");
        sb.append("cd_id");
        sb.append(" = ?");
        if (log.isDebugEnabled()) {
            log.debug("Returning " + sb.toString() + "...");
        }
        return sb.toString();
    }

    /**
     * Keeps screened ids present in the given table, in the table's row order; screenedVector is
     * sorted in place for the binary search.
     */
    IntVector filterScreened(IntVector screenedVector, String filterTable) throws SQLException {
        int screened = screenedVector.size();
        if (screened == 0) {
            return new IntVector();
        }
        java.sql.Statement stmt = con.createStatement();
        IntVector newVector = new IntVector(screened);

        screenedVector.sort();
        try {
            java.sql.ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + filterTable);
            try {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int index = screenedVector.indexOfWithBinarySearch(id);
                    if (index != -1) {
                        newVector.addElement(id);
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return newVector;

    }


    /**
     * Keeps screened ids that appear in filter, in filter order, sorting screenedVector in place;
     * e.g. screened {4, 2, 9} and filter {9, 3, 2} give {9, 2}.
     */
    IntVector filterScreened(IntVector screenedVector, IntVector filter) throws SQLException {
        int filterSize = filter.size();
        if (filterSize == 0) {
            return new IntVector();
        }
        int screened = screenedVector.size();
        if (screened == 0) {
            return new IntVector();
        }
        IntVector newVector = new IntVector(Math.min(screened, filterSize));

        screenedVector.sort();
        for (int x = 0; x < filterSize; x++) {
            int id = filter.get(x);
            int index = screenedVector.indexOfWithBinarySearch(id);
            if (index != -1) { //hit
                newVector.addElement(id);
            }
        }
        return newVector;

    }

    /**
     * Filters and orders the result vector according to the ordered filter array of cd_ids.
     * @param resultVector the results to filter; it gets sorted
     * @param filter the filter cd_id list on which the ordering is performed
     * @return the results contained in the filter, in the filter's order
     * @throws SQLException
     */
    IntVector sortResultsWithFilterCdIds(IntVector resultVector, int[] filter) throws SQLException {
        // data interpretation: cd_id==identifier, as the filter contains cd_ids
        resultVector.sort();
        int nrOfResults = resultVector.size();
        int filterSize = filter.length;
        IntVector newVector = new IntVector(nrOfResults);
        // e.g. results {7, 3} and filter {3, 5, 7} give {3, 7}.
        for (int x = 0; x < filterSize; x++) {
            int id = filter[x];
            int index = resultVector.indexOfWithBinarySearch(id);
            if (index != -1) { //hit
                newVector.addElement(id);
            }
        }
        return newVector;

    }


    /**
     * Reorders hits and dissimilarities into filter order; the hits are first sorted by id
     * carrying their dissimilarities, so the position found by binary search also locates the
     * matching dissimilarity.
     */
    void sortResultsToFilterWithDissim(IntVector filter) throws SQLException {
        int filterSize = filter.size();
        IntVector newVector = new IntVector(Math.min(filterSize, finalResultVector.size()));
        FloatVector newDissim = new FloatVector(Math.min(filterSize, dissimVector.size()));
        finalResultVector.sortWithFloatVector(dissimVector);
        for (int x = 0; x < filterSize; x++) {
            int id = filter.get(x);
            int index = finalResultVector.indexOfWithBinarySearch(id);
            if (index != -1) {
                newVector.addElement(id);
                newDissim.addElement(dissimVector.elementAt(index));
            }
        }
        finalResultVector = newVector;
        dissimVector = newDissim;
    }

    /**
     * Keeps the screened ids that are in the white list (if given) and not in the black list (if given),
     * filtering the dissimilarity values along with them.
     * @param screenedVector
     * @param whiteList
     * @param blackList
     * @return the filtered ids
     */
    IntVector filterScreened(IntVector screenedVector, int[] whiteList, int[] blackList) {
        // Both lists must be sorted for the binary searches, which init ensures; an empty white
        // list yields nothing. dissimVector, when present, is filtered by the same positions as
        // the ids.
        boolean isWhiteListNotNull = whiteList != null;
        boolean isBlackListNotNull = blackList != null;
        if (isWhiteListNotNull && whiteList.length == 0) {
            return new IntVector();
        }

        int screenedSize = screenedVector.size();
        if (screenedSize == 0) {
            return new IntVector();
        }
        IntVector newVector = isWhiteListNotNull ? 
                new IntVector(Math.min(screenedSize, whiteList.length)) : 
                    new IntVector(screenedSize); //allocating with size of the previous

        boolean isDissimVectorNotNull = dissimVector != null;

        FloatVector newDissim = isDissimVectorNotNull ?
                    new FloatVector(dissimVector.size()) : null;

        for (int x = 0; x < screenedSize; x++) {
            int id = screenedVector.get(x);

            if ( (!isWhiteListNotNull || (Arrays.binarySearch(whiteList, id) >= 0) ) &&
                 (!isBlackListNotNull || !(Arrays.binarySearch(blackList, id) >= 0) ) ) { //hit
                newVector.addElement(id);
                if (isDissimVectorNotNull) {
                    newDissim.addElement(dissimVector.elementAt(x));
                }
            }
        }

        if (newDissim != null) {
            dissimVector = newDissim;
        }
        return newVector;

    }


    void cacheStructures(JChemCache cache) throws SQLException {
        // Sets the cache to search in directly.
        this.sCache = cache;
    }


    /**
     * Only asynchronous runs with a positive timeout are checked: if nobody called isRunning for
     * longer than the timeout, the search fails, e.g. timeout 30 fails once 30000 ms pass since
     * the last poll.
     */
    private void checkTimeout() throws DatabaseSearchException {
        if (timeout <= 0 || runMode == RUN_MODE_SYNCH_COMPLETE) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCheck > 1000 * timeout) {
            throw new DatabaseSearchException("Search timed out. Timeout value: " + timeout + " seconds");
        }
    }


    /**
     * Returns true if every atom and bond of the molecule has a type
     * for which hash code screening can be used.
     */
    private static boolean hashCodeApplicable(Molecule mol) {
        // Atomic numbers 1 to 109 and bond types 1 to 4 qualify; anything else, including 0,
        // disables hash screening for full search.
        int atomCount = mol.getAtomCount();
        for (int x = 0; x < atomCount; x++) {
            MolAtom atom = mol.getAtom(x);
            int atomType = atom.getAtno();
            if (atomType > 109 || atomType == 0) {
                return false;
            }
        }
        int bondCount = mol.getBondCount();
        for (int x = 0; x < bondCount; x++) {
            MolBond bond = mol.getBond(x);
            int bondType = bond.getType();
            if (bondType > 4 || bondType == 0) {
                return false;
            }
        }
        return true;
    }


    void setUsePreparedStatements(boolean value) {
        usePreparedStatements = value;
    }


    void close() throws SQLException {
        // Closes the screening statement kept for reuse.
        if (pstmtForScreening != null) {
            pstmtForScreening.close();
        }
    }


    /**
     * @return true if the JChemSearch functionality is licensed in the current license environment
     */
    @Override
    public boolean isLicensed() {
        // Checks the JChem Base licence in the configured licence environment.
        return LicenseHandler.getInstance().isLicensed("JChem Base", licenseEnvironment);
    }


    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }



    /**
     * Duplicate and return-all searches are not counted. The one-minute counter is shared by all
     * instances; without a registration code the limit comes from the licence, or from the
     * database's registration code when unlicensed. A search over the limit prints a notice and
     * throws.
     */
    private void checkLicense() throws MaxSearchFrequencyExceededException, beldetia.license.LicenseException {
        if (searchOptions.getSearchType() == DUPLICATE || everyTargetIsHit) {
            return;
        }
        if (eventCounter == null) {
            eventCounter = new EventCounter(1000L * 60);// one minute
            if (regCode != 0L) {
                eventCounter.setMaxEventCount(DatabaseOptions.getMaxSearchCountFromRegistrationCode(regCode));
            }
        }

        if (regCode == 0) {
            int maxEventCount;
            if (isLicensed()) {
                maxEventCount = LicenseHandler.getInstance().getJChemSearchPerMin(licenseEnvironment);
            } else { //no valid license installed, use the registration code of the database
                long registrationCode = DatabaseOptions.getRegistrationCode(dbProp);
                maxEventCount = DatabaseOptions.getMaxSearchCountFromRegistrationCode(registrationCode);
            }
            eventCounter.setMaxEventCount(maxEventCount);
        }


        if (!eventCounter.addWithCheck()) {
            System.err.println("Too many searches in the last minute.");
            System.err.println("If needed, plase contact sales@vendor.example");
            System.err.println("for a license key that allows more searches");
            System.err.println("per minute");

            throw new MaxSearchFrequencyExceededException();
        }
    }

    // ---- Enumeration and the progressive API.
    private void enumeratedSearch() throws SQLException, IOException, DatabaseSearchException {
        // Enumerates and standardizes every query variant first, optionally pre-screens with their
        // intersection, then runs searchCore once per variant, merging hits into the sorted
        // finalResultVector so later variants skip them.
        SearchEnumerator enumerator = new SearchEnumerator(enumeratedFeatures, queryMol);
        setStoringNonEnumIfNeeded(enumerator);
        enumerator.setMarkushSearch(markushTable);

        ArrayList<Molecule> enumerates = new ArrayList<Molecule>();
        while (enumerator.hasMoreElements()) {
            Molecule enumerate = enumerator.nextElement();
            try {
                standardizeQuery(enumerate);
            } catch (SearchException e) { // standardizer throws a checked exception
                throw new DatabaseSearchException(e);
            }
            removeQueryBonds(enumerate);
            enumerates.add(enumerate);
        }
        doBeforeEnumScreening(enumerates);

        firstEnumeratedStructure = true;
        enumCount = 0;

        for (Molecule enumQuery : enumerates) {
            enumCount++;
            if (log.isDebugEnabled()) {
                log.debug(enumCount + ". enumerated query in JChemSearch: " + exportToCxsmarts(enumQuery));
            }
            queryMol = enumQuery;
            queryInitialized = false;

            searchCore(); // main search procedure, called once for each enumerated query

            if (log.isDebugEnabled()) {
                log.debug("Screened count: " + screenedHandler.getLatestScreenedCount());
            }
            finalResultVector.addAll(resultVector);
            finalResultVector.sort();
        }
    }


    // Screens the target structures once before the enumerated searches, using the
    // intersection of the fingerprints and 2D-descriptors of all enumerated queries.
    private void doBeforeEnumScreening(ArrayList<Molecule> enumerates) {
        if (enumerates.size() < 4) {
            // the intersect screening is applied only for at least four enumerated queries
            return;
        }
        int searchType = searchOptions.getSearchType();
        if (searchType != SUBSTRUCTURE && searchType != FULL && searchType != FULL_FRAGMENT) {
            return;
        }

        // Only cache-backed searches pre-screen; the result becomes the candidate list for every
        // variant through the fill methods.
        if (sCache != null) {
            screenMonitor.start();
            // Intersect the fingerprints of all the enumerated queries
            int[][] fpIntersection = getFingerprintIntersection(enumerates);
            // Intersect the 2D-descriptors of all the enumerated queries
            byte[] queryDescr = getDescriptorIntersection(enumerates);
            // When zero matches count as a hit, nonHits is created here so the pre-screen can
            // record targets it rejects.
            if (searchOptions.getMatchCountOptions() != null && searchOptions.getMatchCountOptions().isMatchCountIncludesZero()) {
                nonHits = new IntVector();
            }
            if (filterVector == null) {
                beforeEnumScreenedVector = sCache.getBeforeEnumScreened(fpIntersection[1], fpIntersection[0], queryDescr, searchOptions, sCache.getAllIndices(), true, nonHits);
            } else {
                beforeEnumScreenedVector = sCache.getBeforeEnumScreened(fpIntersection[1], fpIntersection[0], queryDescr, searchOptions, filterVector, false, nonHits);
            }
            screenMonitor.stop();
        }
    }


    /**
     * Intersects the screening descriptors of all variants; any failure returns null.
     */
    private byte[] getDescriptorIntersection(ArrayList<Molecule> enumerates){
        byte[] queryDescr = null;
        ScreenHandlerBytes shb = null;
        if (sCache.getScreenHandler() != null) {
            shb = sCache.getScreenHandler().getBytesHandler();
        }
        if (shb != null) {

            try {
                ScreenOptions screenOptions = new DefaultScreenOptions(searchOptions);
                queryDescr = shb.generateQueryDescriptor(enumerates.get(0), screenOptions);
                int n=enumerates.size();
				for (int i =1 ; i < n; i++) {
                    shb.intersect(queryDescr, shb.generateQueryDescriptor(enumerates.get(i), screenOptions));
                }
            } catch (UnsupportedMoleculeException e) {
                // ignore exception; continue without a query descriptor
                queryDescr = null;
                if (log.isDebugEnabled()) {
                    log.debug("Unsupported query molecule", e);
                }
            } catch(Exception e) {
                // continue without a query descriptor
                queryDescr = null;
                if (log.isWarnEnabled()) {
                    log.warn("Unexpected error during query descriptor creation", e);
                }
            }
        }
        return queryDescr;
    }


    // Returns the bitwise intersection of the fingerprints of all enumerated queries:
    // index 0 from fingerprintNoRings, index 1 from fingerprintInInts
    private int[][] getFingerprintIntersection(ArrayList<Molecule> enumerates) {
        // The first variant's arrays serve as the accumulators and are modified in place.
        int[][] fpIntersection = new int[2][];
        boolean first = true;
        for (Molecule enumQuery : enumerates) {
            getFingerprint(enumQuery);
            if (first) {
                first = false;
                fpIntersection[0] = fingerprintNoRings;
                fpIntersection[1] = fingerprintInInts;
            } else { // not the first fingerprint
				for (int i = 0; i < fpIntersection[0].length; i++) {
                    fpIntersection[0][i] &= fingerprintNoRings[i];
                    fpIntersection[1][i] &= fingerprintInInts[i];
                }
            }
        }
        return fpIntersection;
    }




    /**
     * Falls back to MRV text when CXSMARTS export fails; used only for debug output.
     */
    private String exportToCxsmarts(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "cxsmarts");
        } catch (IOException e) {
            return "Exception was thrown during cxsmarts conversion: " + e.getMessage()
                    + "\n"
                    + "Trying to export in mrv format.\n"
                    + exportToMrv(enumQuery);
        }
    }


    private String exportToMrv(Molecule enumQuery) {
        try {
            return MolExporter.exportToFormat(enumQuery, "mrv");
        } catch (IOException e) {
            return "WARNING:\nStructure cannot be exported to MRV format!\n" + e.getMessage();
        }
    }


    /**
     * Keeps the original form of each variant when the vague bond level is at least 1 and sp
     * hybridization is checked.
     */
    private void setStoringNonEnumIfNeeded(SearchEnumerator enumerator) {
        if (searchOptions.getVagueBondLevel() >= SearchOptions.VAGUE_BOND_LEVEL1 &&
                searchOptions.getCheckSpHyb()) {
            enumerator.setOrigNeeded(true);
        }
    }


    // Standardizes the stored non-enumerated form of the query, if there is one
    private void standardizeNonEnum(Molecule mol) throws SearchException {
        // Standardizes the stored original form too, so it is comparable with the standardized
        // variant.
        if (mol.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule) mol.getPropertyObject("nonEnumeratedMol");
            if (standardizer[0] != null) {
                nonEnum = standardizer[0].standardize(nonEnum);
            } else {
                nonEnum.aromatize();
            }
            mol.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }


    /**
     * Replaces bonds whose query string is NONAROMATIC by plain bonds with the same atoms and
     * flags, walking backwards so removing a bond does not shift the indexes still to be visited.
     */
    private void removeQueryBonds(Molecule query) {
        for (int i = query.getBondCount() - 1; i >= 0; i--) {
            MolBond mb = query.getBond(i);
            String qs = mb.getQuerystr();
            if (qs != null && qs.equals("NONAROMATIC")) {
                mb = new MolBond(mb.getAtom1(), mb.getAtom2(), mb.getFlags());
                query.removeBond(i);
                query.add(mb);
            }
        }
    }


    /**
     * Uses the target group for query tables outside duplicate search, as initQuery does, and
     * plain aromatization when no standardizer exists.
     */
    private void standardizeQuery(Molecule mol) throws SearchException {

        if (standardizer[0] != null) {
            if (tableType == 4 && searchOptions.getSearchType() != DUPLICATE) {
                standardizer[0].setActiveGroup("target");
            } else {
                standardizer[0].setActiveGroup("query");
                standardizer[0].setInactiveTasks("removeexplicith");
            }

            standardizer[0].standardize(mol);
        } else {
            mol.aromatize();
        }
        standardizeNonEnum(mol);
    }


    // Throws IllegalArgumentException if a search option is not allowed
    private void checkAllowedOptions() {
        // Progressive mode rules out similarity, no-ABAS, any ordering and non-hits; query tables
        // reject similarity, substructure and tautomer search for non-empty queries; Markush
        // tables reject superstructure, similarity and chemical terms filters; duplicate search
        // with tautomer options needs a tautomer duplicate table.
        int searchType = searchOptions.getSearchType();
        if (runMode == RUN_MODE_ASYNCH_PROGRESSIVE) {
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with similarity search.");
            }
            if (searchType == NO_ABAS) {
                throw new IllegalArgumentException("Progressive return of hits is not supported with screening-only structure search.");
            }
            if (order != NO_ORDERING) {
                throw new IllegalArgumentException(
                        "Progressive return of hits is supported only with the NO_ORDERING ordering type." +
                                " Current orderType=" + order
                );
            }
            if (searchOptions.isReturnsNonHits()) {
                throw new IllegalArgumentException("Progressive return of hits does not currently support returning non-hits");
            }
        }

        // Querying queries
        if (tableType == 4 && !emptyQuery) {
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed on query table: \"" + structureTable + "\"");
            }
            if (searchType == SUBSTRUCTURE) {
                throw new IllegalArgumentException("SUBSTRUCTURE search is not allowed on query table: \"" + structureTable + "\"");
            }
            if (searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON) {
                throw new IllegalArgumentException("Tautomer search is not allowed on query table: \"" + structureTable + "\"");
            }
        }
        // Querying markushes
        if (tableType == 3) {
            if (searchType == SUPERSTRUCTURE) {
                throw new IllegalArgumentException("SUPERSTRUCTURE search is not allowed on Markush table: \"" + structureTable + "\"");
            }
            if (searchType == SIMILARITY) {
                throw new IllegalArgumentException("SIMILARITY search is not allowed on Markush table: \"" + structureTable + "\"");
            }
            if (searchOptions.getChemTermsFilter() != null) {
                throw new IllegalArgumentException("Chemical Terms filtering is not allowed on Markush table: \"" + structureTable + "\"");
            }
        }
        // Duplicate search with tautomer options on a table without
        // tautomer duplicate control
        if (!tautomerDuplicateSearchTable &&
                (searchOptions.getTautomerSearch() == SearchOptions.TAUTOMER_SEARCH_ON || searchOptions.isTautomerDuplicateFiltering()) &&
                searchType == DUPLICATE) {
            throw new IllegalArgumentException("Tables created without tautomer duplicate filtering (\"" + structureTable + "\")" +
                    " do not support duplicate search with --tautomer or " +
                    "--tdf option. " +
                    "Please change your table settings to using tautomer filtering" +
                    "(eg. using jcman GUI:  File -> Table options -> " +
                    "'Duplicate search uses tautomers') " +
                    "and recalculate your table for the most accurate " +
                    "tautomer duplication control."
            );
        }
    }


    public boolean hasMoreHits() throws InterruptedException {
        // Logs once that the search has stopped, then asks the progressive queue whether hits
        // remain; it can block until one arrives or the queue stops.
        if(log.isDebugEnabled() && stopped && !stopRecorded) {
            log.debug("ABASThreads stopped; all hits known.");
            stopRecorded = true;
        }
        return progressiveReturnArray.hasMoreHits();
    }


    public int getNextHit() throws InterruptedException {
        return progressiveReturnArray.getNextHit();
    }


    public int[] getAvailableNewHits(int arraySize) throws InterruptedException, DatabaseSearchException {
        return progressiveReturnArray.getAvailableNewHits(arraySize);
    }


    public void waitUntilSearchComplete() throws InterruptedException {
        progressiveReturnArray.waitUntilSearchComplete();
    }


    /**
     * Markush sources go through the shared parser cache; other sources are parsed as SMARTS
     * queries on query tables and as ordinary structures elsewhere.
     */
    private Molecule getMolecule(byte[] source, boolean isMarkush) 
    	throws MolFormatException, ServiceConfigurationError 
    {
        if (isMarkush) {
            try {
                return
                    markushHandlerCache
                        .parseWithCompatibleHandler(source)
                        .getMarkush();
            } catch (IllegalArgumentException e) {
                throw new MolFormatException("Could not read markush from byte array.", e);
            }
        }
        try {
            // a query table holds queries (SMARTS)
            return (new MolHandler(source, tableType == 4)).getMolecule();
        } catch (IOException e) {
            throw new MolFormatException("Could not read molecule from byte array.", e);
        }
    }


    /**
     * Reports the error, then rethrows when halting is YES, or DEFAULT on non-Markush tables;
     * otherwise the caller continues with the next target.
     */
    private void handleUnexpectedError(Exception e) throws Exception {
        incidents.getUnexpectedExceptionIncident().report(e);
        // Throw if halting is requested; by default only non-Markush searches halt
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }


    /**
     * Logs and reports a query-target error with the query text and both ids, then applies the
     * same halting rule.
     */
    private void handleQTCError(String message, Exception e, int hitId, int candidateId) throws Exception {
        if (log.isErrorEnabled()) {
            log.error(message);
            log.error(e);
        }
        incidents.getQTCErrorIncident().report(message, e, hitId, candidateId);
        // Throw if halting is requested; by default only non-Markush searches halt
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }


    /**
     * Reports a target that failed to load into the cache, then applies the same halting rule.
     */
    private void handleStructureLoadingError(int candidateId, Exception e) throws Exception {
        incidents.getStructureLoadErrorIncident().report(candidateId, e);
        // For Markushes, errors are not thrown by default.
        if (searchOptions.getHaltOnError() == HaltOnErrorOption.YES ||
                (searchOptions.getHaltOnError() == HaltOnErrorOption.DEFAULT && !markushTable)) {
            throw e;
        }
    }
}
