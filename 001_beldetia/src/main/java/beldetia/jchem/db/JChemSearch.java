package beldetia.jchem.db;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.cdmarkush.CDMarkushFromDB;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.ConnectionHandler;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    /**
     * Runs search() on its own thread. Errors are recorded in exception and in
     * progressiveReturnArray instead of being thrown.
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
     * Shared by all instances. ABAS threads use their own per-thread caches.
     */
    private static CDMarkushHandlerCache markushHandlerCache =
            new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                    CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);

    private static final int BEFORE_ENUM_SCREEN_LIMIT = 4;

    private static final Logger infoLogger = Logger.getLogger(JChemSearch.class.getName() + ".stats");

    private final JCSIncidents incidents;

    private final JChemObserverImpl jchemObserverImpl;

    private static final Log log = LogFactory.getLog(JChemSearch.class);

    public static final int NO_RESULT_TABLE = 0;
    public static final int CREATE_OR_REPLACE_RESULT_TABLE = 1;
    public static final int APPEND_TO_RESULT_TABLE = 2;
    public static final int NO_ORDERING = 0;
    public static final int ORDERING_BY_ID = 1;
    public static final int ORDERING_BY_ID_OR_SIMILARITY = 2;
    public static final int ORDERING_BY_FILTER_ID_LIST = 3;

    static EventCounter eventCounter = null;
    static int peakSearchNum = 0;

    private static CachePool cachePool = new CachePool();

    byte[] fingerprint;
    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    private boolean querySetAsFingerprint;
    CombinedFingerprint cofp = null;
    int order = 2;
    int numberOfBits;
    int numberOfOnes;
    int numberOfEdges;
    int fpCount;
    int cfpCount;
    int structuralFPCount;
    int batchSize = 500;
    boolean emptyQuery = true;
    boolean isMarkushQuery = false;
    boolean hashCodeScreeningForFull = false;
    Boolean prevEmptyQuery = null;
    boolean reactionTable = false;
    ReactionFingerprint reactionFingerprint = null;
    boolean existsBitwiseAND = true;
    boolean existsBitwiseANDOperator = true;
    String nameOfBitwiseANDFunction = null;

    int[] columnCountsAtScreenening = null;

    boolean isScreening;
    boolean isBitwiseScreening;
    boolean isBitwiseScreeningLocally;
    boolean isBitwiseScreeningLocallyUsingCache;
    boolean isSimilarityCheckingFromCache;
    boolean isHashScreening;

    JChemCache sCache = null;

    private boolean isScreenedContainsIndices = false;
    ScreenedHandler screenedHandler;

    int hits = 0;
    int currentId = -1;

    String message = "";
    boolean maxResultCountReached = false;
    boolean maxTimeReached = false;

    /**
     * True until a search runs. Volatile because worker threads read these flags while another
     * thread sets them.
     */
    volatile boolean stopped = true;
    volatile boolean stopRequested = false;

    IntVector resultVector = null;
    IntVector finalResultVector = null;

    FloatVector dissimVector = null;
    IntVector screenedVector;
    IntVector beforeEnumScreenedVector;

    static final int GENERAL_PACKAGE_SIZE = 25;
    /**
     * Markush results are handed out one at a time, other results in packages of 25.
     */
    static final int MARKUSH_PACKAGE_SIZE = 1;
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();

    long startTime = 0L;

    boolean searchUsingOriginalTarget = false;

    StringBuilder infoToErrBuf = new StringBuilder();

    String queryCxsmarts = "";

    long screenAndAbasStartTime = 0L;
    Monitor screenMonitor = new Monitor();

    int screenedCount = 0;
    long searchTime = 0L;
    long cachingTime = 0L;
    long firstHitTime = 0L;
    long filterQueryTime = 0L;

    boolean cacheLoaded = false;
    boolean cacheUpdated = false;

    private Connection con;
    private SearchThread searchThread;

    private boolean tableInitialized = false;
    private boolean tableNameInitialized = false;
    private boolean connectionInitialized = false;
    private boolean queryInitialized = false;
    private boolean filterInitialized = false;
    private boolean chemTermFilterInitialized = false;
    private boolean chemTermColumnsInitialized = false;

    private PreparedStatement rowReaderPreparedStatement = null;
    private String rowReaderSQL = null;

    private FormulaSearch formulaSearch = null;

    private IntVector filterVector = null;
    private boolean orderByFilter = false;
    private DatabaseProperties dbProp = null;
    private int queryMode;
    private boolean queryModeBoolean;
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private JChemSearchOptions publicSearchOptions = new JChemSearchOptions(2);
    private String whereClause = null;
    private int rdbms;
    private String modifiedfFilterExpression = null;
    private String[] substitutedCTColumns = null;
    private final String filterConfigFile = null;
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    private IntVector nonHits = null;
    private int hash;

    private final HashCode hc = new HashCode();
    private String cacheError;
    private int maxCacheSize = -1;
    private int minNonCachedMemory = -1;
    private double cacheExpirationTime = 0.0;
    private String prevTimeStamp = null;
    private String prevTableName = null;
    private String timeStamp = null;
    private int timeout = 0;
    private volatile long lastCheck = 0L;

    private IntVector allDissimID = null;
    private FloatVector allDissimDissim = null;

    private static final int DEFAULT_THREADS = 16;
    /**
     * Starts equal to DEFAULT_THREADS.
     */
    private int threadsCount = 16;

    private SimilarityThread[] simThread;
    private ABASThread[] thread;

    MolSearch[] molSearch;
    private Evaluator[] evaluator;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer;

    private IntVector[] simScreened;
    private FloatVector[] simDissimVector;
    private int threadPriority;
    private PreparedStatement pstmtForSmilesRead;
    private boolean usePreparedStatements;
    private PreparedStatement pstmtForScreening;
    private String pstmtSQLForScreening;
    private boolean queryIsStructuralKey;
    private boolean isEnumeratedSearch;
    private long regCode;
    private int enumeratedFeatures;
    private int enumCount;
    private boolean everyTargetIsHit;

    private boolean noScreenReturnAll;
    private boolean chemicalTermsSubstitution;

    private static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";

    private boolean absStereoMode;
    int[] results;
    float[] dissimilarityResults;
    private String queryStructure;
    private Molecule queryMolecule;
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
    private int[] filterIDList;
    private int[] origFilterIdList;
    private int[] filterIDNotList;

    private boolean filterIDListSorted;
    private boolean filterIDNotListSorted;

    private final String filterTable;
    private final boolean deleteFilterTableWhenReady;

    private String resultTable;
    private int resultTableMode;
    private boolean infoToStdError;
    private boolean firstEnumeratedStructure;

    private ConnectionHandler connectionHandler;

    private boolean standardizationDisabled;

    Integer preCalculatedHashCode;
    Molecule preCalculatedGenericTautomer;
    byte[] preCalculatedSmiles;
    boolean preCalculatedSmilesSet;
    byte[] smiles;

    public static final int RUN_MODE_SYNCH_COMPLETE = 0;
    public static final int RUN_MODE_ASYNCH_COMPLETE = 1;
    public static final int RUN_MODE_ASYNCH_PROGRESSIVE = 2;

    private int runMode;
    private String licenseEnvironment;
    private boolean stopRecorded;

    /**
     * One atom-by-atom worker. Thread 0 first runs the screen and feeds the shared queue; then
     * every thread, thread 0 included, takes screened targets, matches them and records hits.
     */
    private final class ABASThread extends Thread {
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

            this.cxsmis = new CxsmilesImport();
            cxsmis.setOptions("c");

            this.setPriority(priority);
            this.canRun = true;
        }

        /**
         * Each non-poison batch holds (cd_id, cache index) pairs, so every call consumes two
         * entries. A new batch is taken only when the current one is exhausted; take() blocks
         * until one is available.
         */
        private int getNextIndex(int[] cd_id, ArrayList chemTermData) throws SQLException, InterruptedException {
            if(screenedBatch == null || (screenIndex >= screenedBatch.length)) {
                screenedBatch = screened.take();
                screenIndex = 0;
            }
            // The poison batch is recognised by identity, not content, so an empty batch is never
            // taken for it. It returns -1, which ends the caller's loop.
            if (screenedBatch == poison) {
                return -1;
            }
            // An empty batch produces cd_id -1, which the caller skips. The increment pushes
            // screenIndex past length 0, so the next call takes a fresh batch.
            if (screenedBatch.length == 0) {
                screenIndex++;
                cd_id[0] = -1;
                return 0;
            } else {
                cd_id[0] = screenedBatch[screenIndex++];
                int idx = screenedBatch[screenIndex++];
                if (log.isTraceEnabled()) {
                    log.trace("getNextIndex in ABASThread");
                    log.trace("cd_id[0] " + cd_id[0]);
                    log.trace("idx: " + idx);
                }

                if (chemicalTermsSubstitution) {
                    try {
                        // All ABAS threads share one rowReaderPreparedStatement. Setting the
                        // parameter, executing and reading the row must not interleave between
                        // threads, so they are locked on the search object.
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

                                // Values are appended in result-column order, column j+1 for
                                // substitutedCTColumns[j]. If no row is found, chemTermData stays
                                // empty.
                                if (substitutedCTColumns != null) {
                                    for (int j = 0; j < substitutedCTColumns.length; j++) {
                                        chemTermData.add(rs.getObject(j + 1));
                                    }
                                }
                            }
                            rs.close();
                        }
                    } catch (SQLException e) {
                        // The SQLException is rethrown only when handleUnexpectedError itself
                        // throws. Otherwise it is logged and this target continues with whatever
                        // chemical terms data was read.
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
         * Clearing canRun ends the loop at its next check. Stopping this thread's MolSearch also
         * interrupts a match already in progress.
         */
        public void halt() {
            if (log.isDebugEnabled()) {
                log.debug("Abas thread halt is requested.");
            }
            canRun = false;
            molSearch[threadNum].stop();

        }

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
            final CDMarkushHandlerCache markushHandlerCache;
            // Each thread builds its own Markush handler cache, which hides the static shared one
            // inside run().
            if (markushTable) {
                markushHandlerCache = new CDMarkushHandlerCache(CDMarkushHandlerCache.ThreadSafety.SYNCHRONIZED,
                        CDMarkushHandlerCache.CacheBehavior.CACHEFIRST);
            } else {
                markushHandlerCache = null;
            }
            // search types 1, and 2 with a structural key query, need no atom-by-atom check without further filters
            final boolean isABASNotNeeded = (sType == 1
                    || (queryIsStructuralKey && sType == 2))
                    && searchOptions.getChemTermsFilter() == null && formulaSearch == null;
            try {
                if (searchOptions.getMatchCountOptions() != null) {
                    matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
                }
                final int[] cd_id = new int[1];
                int hitIdentifierInList = -1;
                // Only thread 0 screens, so the queue has a single producer. The other threads
                // block in getNextIndex until batches arrive.
                if (threadNum == 0) {
                    screenedHandler.setValid(true);
                    screenMonitor.start();
                    try {
                        // With no candidates, screening is skipped except for Markush tables.
                        if (!screenedCandidate.isEmpty() || markushTable) {
                            if (log.isDebugEnabled()) {
                                log.debug("Table found, launching screen:");
                                log.debug(markushTable ? "Markush screen" : "Structure screen");

                            }
                            sCache.putScreenedToQueue(fp, fp_noRing, molSearch[threadNum].getQuery(),
                                    searchOptions, forFullSearch, screenedCandidate, isScreenedContainsIndices,
                                    nonHits, sqh);
                        }
                    } catch (DatabaseSearchException dbse) {
                        handleUnexpectedError(dbse);
                    } finally {
                        screenMonitor.stop();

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
                while (canRun && !stopRequested && !maxTimeReached && !maxResultCountReached) {
                    count++;
                    // The timeout is checked every 100 iterations, not every target. Skipped empty
                    // batches count towards the 100.
                    if (count % 100 == 0) {
                        checkTimeout();
                    }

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
                    // they are keyed by cd_id. nonHits and addHit use the same key.
                    hitIdentifierInList = isScreenedContainsIndices ? idx : id;
                    boolean enumeration = false;

                    // The binary search requires nonHits to be sorted ascending and non-null
                    // whenever match counts include zero. A listed target counts as a hit without
                    // matching. This continue is outside the try, so checkMaxTime is not called
                    // for these targets.
                    if (isABASNotNeeded
                            || (matchCountIncludesZero
                            && nonHits.indexOfWithBinarySearch(hitIdentifierInList) != -1)) {
                        // no atom-by-atom search needed, the screened target is a hit
                        addHit(hitIdentifierInList, id);
                        continue;
                    }
                    try {
                        String dbMolString = sCache.getStructureString(idx);
                        // A null or empty structure string means the cached SMILES is absent.
                        // Markush tables fall back to the cd_markush bytes; other tables queue the
                        // ID in noSmiles to be fetched later.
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
                                        // The per-thread cache exists only for Markush tables, so
                                        // reaching this without it means the table flags disagree.
                                        throw new IllegalStateException("Internal error in markush table handling");
                                    }
                                    final CDMarkushFromDB markushFromDB = markushHandlerCache
                                            .parseWithCompatibleHandler(markush);
                                    // The exception is caught below by handleQTCError, so an
                                    // unsearchable row is reported and the loop moves on to the
                                    // next target.
                                    if (!markushFromDB.isSearchable()) {
                                        infoLogger.warning("Structure with ID " + id + " is not searchable.");
                                        throw new IllegalArgumentException("Structure is not searchable.");
                                    } else {
                                        dbMol = markushFromDB.getSupergraph();
                                        markush = null;
                                    }
                                }
                            } else {
                                retrieveLater(id);
                                continue;
                            }
                        } else {
                            // Rows of table type 4 are parsed as CXSMARTS, not CXSMILES. A row
                            // containing SMARTS_SEPARATOR is passed unparsed to
                            // isMatchingEnumQueryTable.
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
                        // A fresh molecule is set after each Markush row so the supergraph of this
                        // row is not kept by the thread between targets.
                        if (markushTable) {
                            dbMol = new RgMolecule();
                            dbMolString = null;
                        }
                    } catch (Exception e) {
                        // A failure on one target is reported with the query in MRV form (empty
                        // string if there is no query) and does not end the loop.
                        final Molecule qMol = molSearch[threadNum].getQuery();
                        handleQTCError(qMol != null ? exportToMrv(qMol) : "", e, id, idx);
                    } finally {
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

                // Stop, time and result-count limits are global. The first thread to see one halts
                // every thread, itself included, so matches still running in other threads are
                // stopped.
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
         * noSmiles is shared by all ABAS threads, so appends are serialised on it.
         */
        private void retrieveLater(final int id) {
            synchronized (noSmiles) {
                noSmiles.addElement(id);
            }
        }
    }
}
