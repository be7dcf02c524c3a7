package beldetia.jchem.db;
import beldetia.common.util.FloatVector;
import beldetia.common.util.IntVector;
import beldetia.descriptors.SimilarityCalculatorFactory;
import beldetia.enumeration.ExpansionUtil;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.formula.FormulaSearch;
import beldetia.sss.screen.Similarity;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.BlockingIntArrayQueue;
import beldetia.util.Dumper;
import beldetia.util.ErrorHandler;
import beldetia.util.EventCounter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {

    private static final Log log = LogFactory.getLog(JChemSearch.class);

    static EventCounter eventCounter = null;

    byte[] fingerprint;
    int[] fingerprintInInts;
    int[] fingerprintNoRings;
    int cfpCount;
    boolean emptyQuery = true;
    boolean hashCodeScreeningForFull = false;
    boolean isSimilarityCheckingFromCache;
    JChemCache sCache = null;

    int hits = 0;
    boolean maxResultCountReached = false;
    boolean maxTimeReached = false;

    IntVector resultVector = null;
    IntVector finalResultVector = null;
    FloatVector dissimVector = null;
    IntVector screenedVector;
    private final BlockingIntArrayQueue progressiveReturnArray = new BlockingIntArrayQueue();

    long startTime = 0;

    // time from the start of screening to the first hit
    long screenAndAbasStartTime = 0;
    long firstHitTime = 0;

    private Connection con;
    private PreparedStatement rowReaderPreparedStatement = null;
    private String rowReaderSQL = null;
    private FormulaSearch formulaSearch = null;
    private IntVector filterVector = null;
    private DatabaseProperties dbProp = null;
    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);
    private boolean cartridgeMode = false;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;

    private int timeout = 0;
    private volatile long lastCheck = 0;

    private int threadsCount = 16;
    private SimilarityThread[] simThread;
    private ABASThread[] thread;
    MolSearch[] molSearch;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer;
    private IntVector[] simScreened;
    private FloatVector[] simDissimVector;
    private boolean usePreparedStatements;
    private PreparedStatement pstmtForScreening;

    private long regCode;

    private boolean everyTargetIsHit;

    private boolean chemicalTermsSubstitution;
    private String structureTable;
    private int tableType;
    private boolean tautomerDuplicateSearch;
    private boolean tautomerDupSearchUsesOrigQuery;
    private boolean markushTable;
    private int runMode;

    private String licenseEnvironment;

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
        // An empty target never matches a non-empty query. With an empty query it goes on, so the
        // formula search alone can decide.
        if (dbMol.getAtomCount() == 0 && !emptyQuery) {
            return false;
        }

        boolean match;

        if (formulaSearch != null) {
            // formulaSearch is one object shared by all searching threads, so setting the target
            // and matching must happen under one lock.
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

        if (chemicalTermsSubstitution && (ctData != null)) {
            for (int x = 0; x < ctData.size(); x++) {
                Object data = ctData.get(x);
                // A single null chemical terms value rejects the structure. Values are stored as
                // properties keyed by column position: detected_CT_column_0, detected_CT_column_1,
                // and so on.
                if (data == null) {
                    return false;
                }
                String key = "detected_CT_column_" + x;
                dbMol.setPropertyObject(key, data);
            }
        }

        if (!standardized) {
            boolean optionals = true;
            // Tables of type 4 are standardized without the optional tasks.
            if (tableType == 4) {
                optionals = false;
            }
            TableInfo.standardize(dbMol, standardizer[thread], optionals);
        }
        // The per-thread standardizer is left in the query group, with explicit H removal
        // inactive, whether or not this target was standardized here.
        standardizer[thread].setActiveGroup("query");
        standardizer[thread].setInactiveTasks("removeexplicith");

        if (tautomerDuplicateSearch) {
            // Whether the original target is Markush is recorded before dbMol may be replaced by
            // its generic tautomer.
            molSearch[thread].setOrigTargetMayBeMarkush(ExpansionUtil.isMarkushMolecule(dbMol));
            if (!tautomerDupSearchUsesOrigQuery) {
                dbMol = calcGenericTautomer(dbMol);
            }
        }

        // Structure matching is used unless the query is empty or the search type is 3. Even then
        // it is used whenever no chemical terms filter is set; otherwise the filter expression
        // decides the match.
        if ((!emptyQuery && searchOptions.getSearchType() != 3)
                || searchOptions.getChemTermsFilter() == null) {
            molSearch[thread].setTarget(dbMol);
            MatchCountOptions matchCountOptions = searchOptions.getMatchCountOptions();
            String matchCountRelation = matchCountOptions != null ? matchCountOptions.getMatchCountRelation() : null;
            if (matchCountRelation == null) {
                match = molSearch[thread].isMatching();
            } else {
                // Mode 0 checks the match count against the low and high limits; any other mode
                // compares it with the hit limit through the relation.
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
                    // After one interrupted join, each remaining thread is halted before it is
                    // joined. The interrupt status is restored so callers can still see it.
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
        // Dissimilarity values are reordered only after every searching thread has finished adding
        // hits.
        getOriginalDissimilarityValues();
        if (chemicalTermsSubstitution) {
            rowReaderPreparedStatement.close();
        }
        // In runMode 0 an exception recorded by a searching thread is rethrown here, after all
        // threads have been joined.
        if (runMode == 0 && exception != null) {
            throw new DatabaseSearchException(exception);
        }
    }




    /**
     * dissimVector is aligned index by index with screenedVector; this rebuilds it in resultVector
     * order, so that afterwards the i-th value belongs to the i-th hit. It runs only when the
     * vector covers every screened id, and each lookup is a linear indexOf.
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
        addHit(identifier, identifier);
    }

    /**
     * Must be called only when resultVector is already locked.
     * @param identifier The identifier of a molecule which is matching, and becomes a part of the result.
     * @param cd_id The id added to the progressive return queue
     */
    private void addHit(int identifier, int cd_id) {
        // Set once, at the first hit, as milliseconds since the threads started.
        if (firstHitTime == 0) {
            firstHitTime = System.currentTimeMillis() - screenAndAbasStartTime;
        }
        int maxResultCount = searchOptions.getMaxResultCount();
        synchronized (progressiveReturnArray) {
            // The cap applies only when maxResultCount is nonzero and non-hits are not returned.
            // With a max of 10, the 10th hit sets maxResultCountReached and later hits are
            // dropped. Earlier hits reset the flag to false.
            if (maxResultCount != 0 && !searchOptions.isReturnsNonHits()) {
                if (hits == maxResultCount) {
                    return;
                }
                maxResultCountReached = (hits == maxResultCount - 1);
            }
            hits++;
            // In runMode 2 hits are also queued for progressive consumers; the queue receives
            // cd_id while resultVector receives identifier.
            if (runMode == 2) {
                progressiveReturnArray.add(cd_id);
            }
            resultVector.addElement(identifier);
        }
    }

    private void startABASThreads(IntVector screenedCandidate, IntVector noSmiles) {
        // Markush tables hand out one candidate per package; other tables hand out 25.
        int packageSize = markushTable ? 1 : 25;
        ScreenedQueueHandler screenedQueueHandler = new ScreenedQueueHandler(threadsCount, screenedCandidate.size(), packageSize);

        int priority = Thread.currentThread().getPriority();
        for (int thread = 0; thread < threadsCount; thread++) {

            ABASThread at = new ABASThread(thread, priority, screenedCandidate, screenedQueueHandler, noSmiles, fingerprintInInts, fingerprintNoRings, hashCodeScreeningForFull);
 
            this.thread[thread] = at;
        }
        // Timestamp taken after the threads are built and before any starts, so firstHitTime
        // covers only searching.
        screenAndAbasStartTime = System.currentTimeMillis();
        for (int threadnum = threadsCount - 1; threadnum >= 0; threadnum--) { //start the last one first
            thread[threadnum].start();
        }
    }

    private void startSimilarityThreads(int count) {
        // Ceiling division, so that every index below count goes to some thread. For example,
        // count=100 with 16 threads gives step=7, initial capacity 7, and thread x scans [7x,
        // min(100, 7x+7)). Thread 14 gets 98..99, and thread 15 gets counter 105 with limit 100,
        // an empty range.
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


    private static synchronized void writeToStdErr(StringBuilder sb) {
        System.err.println(sb);
    }

    private void checkSimilarityFromCache(IntVector screenedVector) {
        int count = 0;
        // Similarity is computed over the filter ids when a filter is set; otherwise it covers
        // every cached structure.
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
                    // After one interrupted join, the remaining threads are halted before being
                    // joined, and the interrupt status is restored.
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

        // Ranges are contiguous in thread order, so appending per-thread results in this order
        // keeps the original index order. It also keeps screenedVector and dissimVector aligned.
        // dissimVector must already exist here.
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
        String metric = searchOptions.getDissimilarityMetric();
        String param = searchOptions.getDissimilarityMetricParameters();
        if ((param == null) || (param.length() == 0)) {
            return metric;
        }
        String separator = param.charAt(0) == SimilarityCalculatorFactory.SEPARATOR.charAt(0) ? ""
                : SimilarityCalculatorFactory.SEPARATOR;

        return metric + separator + param;
    }

    private double getSimilarityFromRS(java.sql.ResultSet rs, int offset) throws SQLException {
        int[] ints = new int[cfpCount];
        for (int i = 0; i < cfpCount; i++) {
            // Fingerprint columns are read from offset+1 to offset+cfpCount, since JDBC columns
            // are 1-based.
            ints[i] = rs.getInt(i + offset + 1);
        }

        byte[] bytes = BinaryDataUtil.getFingerprintInBytes(ints);

        // Each int holds 4 bytes; for example, cfpCount=16 compares 64 bytes.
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
        StringBuilder sb = new StringBuilder(100);
        sb.append("SELECT ");
        sb.append(structureTable).append(".cd_id");
        String filterExpression = searchOptions.getChemTermsFilter();
        // Only cd_id is selected for search type 1, for an empty query without a filter, or when
        // similarity is checked from the cache.
        if (!(searchOptions.getSearchType() == 1
                || (emptyQuery && (filterExpression == null)) || isSimilarityCheckingFromCache)) {
            // Search type 3 without a filter needs no structure column, only the fingerprint
            // columns cd_fp1..cd_fpN.
            if ((searchOptions.getSearchType() != 3) || (filterExpression != null)) {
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
                    // In cartridge mode the structure comes from the indexed column of the joined
                    // table.
                    if (!cartridgeMode) {
                        sb.append("cd_structure");
                        sb.append(",");
                        sb.append("cd_flags");
                    } else {
                        sb.append(cartridgeIndexedTable).append(".").append(cartridgeIndexedColumn);
                    }

                }    
            }

            if (searchOptions.getSearchType() == 3) {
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
        // In cartridge mode the index table is joined to the structure table through ROWID = RID.
        if (cartridgeMode) {
            sb.append(cartridgeIndexedTable).append(".ROWID=").append(structureTable).append(".RID AND ");
        }
        sb.append(structureTable).append(".");
        sb.append("cd_id");
        // The single parameter is bound to the cd_id of the row to read.
        sb.append(" = ?");
        if (log.isDebugEnabled()) {
            log.debug("Returning " + sb.toString() + "...");
        }
        return sb.toString();
    }
    IntVector filterScreened(IntVector screenedVector, String filterTable) throws SQLException {
        int screened = screenedVector.size();
        // With no candidates the filter table is not queried.
        if (screened == 0) {
            return new IntVector();
        }
        java.sql.Statement stmt = con.createStatement();
        IntVector newVector = new IntVector(screened);

        // The caller's vector is sorted in place for binary search. Results follow the row order
        // of the filter table, and a repeated id in the table is repeated in the result.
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

        // The caller's vector is sorted in place, and the result follows the filter's order.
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
        // The caller's resultVector is sorted in place, and only ids present in the filter are
        // kept.
        int nrOfResults = resultVector.size();
        int filterSize = filter.length;
        IntVector newVector = new IntVector(nrOfResults);
        for (int x = 0; x < filterSize; x++) {
            int id = filter[x];
            int index = resultVector.indexOfWithBinarySearch(id);
            if (index != -1) { //hit
                newVector.addElement(id);
            }
        }
        return newVector;

    }

    void sortResultsToFilterWithDissim() throws SQLException {
        int filterSize = filterVector.size();
        IntVector newVector = new IntVector(Math.min(filterSize, finalResultVector.size()));
        FloatVector newDissim = new FloatVector(Math.min(filterSize, dissimVector.size()));
        // The ids are sorted together with their dissimilarity values, so the binary search index
        // also selects the matching value.
        finalResultVector.sortWithFloatVector(dissimVector);
        for (int x = 0; x < filterSize; x++) {
            int id = filterVector.get(x);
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
        boolean isWhiteListNotNull = whiteList != null;
        boolean isBlackListNotNull = blackList != null;
        // A null list means no restriction, while an empty white list lets nothing through. Both
        // lists must be sorted ascending for Arrays.binarySearch.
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

        // Survivors keep screenedVector order, and their dissimilarity values are taken at the
        // same index.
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

        // dissimVector is replaced only when it existed.
        if (newDissim != null) {
            dissimVector = newDissim;
        }
        return newVector;

    }

    void cacheStructures(JChemCache cache) throws SQLException {
        this.sCache = cache;
    }

    private void checkTimeout() throws DatabaseSearchException {
        // A timeout of zero or less, or runMode 0, disables the check.
        if (timeout <= 0 || runMode == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // The timeout is in seconds and is measured from lastCheck; for example, 30 throws once
        // more than 30000 ms have passed.
        if (now - lastCheck > 1000 * timeout) {
            throw new DatabaseSearchException("Search timed out. Timeout value: " + timeout + " seconds");
        }
    }

    /**
     * Returns true if every atom and bond of the molecule has a type
     * for which hash code screening can be used.
     */
    private static boolean hashCodeApplicable(Molecule mol) {
        // Hash code screening is applicable only when every atomic number is in 1..109 and every
        // bond type is in 1..4.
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

    /**
     * Only the screening statement is closed here.
     */
    void close() throws SQLException {
        if (pstmtForScreening != null) {
            pstmtForScreening.close();
        }
    }

    /**
     * @return true if the JChemSearch functionality is licensed in the current license environment
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("JChem Base", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }


    private void checkLicense() throws MaxSearchFrequencyExceededException, beldetia.license.LicenseException {
        // Search type 5, or a search in which every target is a hit, is not counted against the
        // limit.
        if (searchOptions.getSearchType() == 5 || everyTargetIsHit) {
            return;
        }
        // The counter is static and shared by every instance over a one-minute window. When
        // regCode is nonzero, the first instance to create it sets the limit for all.
        if (eventCounter == null) {
            eventCounter = new EventCounter(1000L * 60);// one minute
            if (regCode != 0L) {
                eventCounter.setMaxEventCount(DatabaseOptions.getMaxSearchCountFromRegistrationCode(regCode));
            }
        }

        // Without a registration code the limit is refreshed on every search, from the license if
        // one is valid, otherwise from the database's registration code.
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


        // Exceeding the per-minute count prints a notice to stderr and aborts the search.
        if (!eventCounter.addWithCheck()) {
            System.err.println("Too many searches in the last minute.");
            System.err.println("If needed, plase contact sales@vendor.example");
            System.err.println("for a license key that allows more searches");
            System.err.println("per minute");

            throw new MaxSearchFrequencyExceededException();
        }
    }
}
