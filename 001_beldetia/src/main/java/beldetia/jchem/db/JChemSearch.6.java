package beldetia.jchem.db;
import beldetia.common.util.IntVector;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.SearchEnumerator;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.jep.util.SubstitutionUtil;
import beldetia.license.Licensable;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.Molecule;
import beldetia.util.BinaryDataUtil;
import beldetia.util.ErrorHandler;
import beldetia.util.MolHandler;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs database structure searches in steps: the query fingerprint is computed, candidates are
 * screened into screenedVector, and the chemical terms filter is set up. The screening mode flags
 * are recomputed on every getCandidates call.
 */
public class JChemSearch extends ErrorHandler implements Serializable, SearchConstants, TableTypeConstants, Licensable {
    
    private static final Log log = LogFactory.getLog(JChemSearch.class);
    
    byte[] fingerprint;

    /**
     * Screening fingerprint as ints.
     */
    int[] fingerprintInInts;

    int[] fingerprintNoRings;

    /**
     * CombinedFingerprint instance for calculating fingerprints.
     */
    CombinedFingerprint cofp = null;

    /**
     * Number of fingerprint ints (columns).
     */
    int fpCount;

    int batchSize = 500;

    /** True if the query is empty. */
    boolean emptyQuery = true;

    /**
     * True if the query is a Markush structure.
     */
    boolean isMarkushQuery = false;

    /** True if hash code screening is used instead of bitwise screening. */
    boolean hashCodeScreeningForFull = false;
    /**
     * Null until the first initChemTermFilter call. A later change in query emptiness forces
     * re-initialization, because an empty query moves the filter from the molecule searches to the
     * evaluators.
     */
    Boolean prevEmptyQuery = null;

    /** True for reaction table types. */
    boolean reactionTable = false;

    ReactionFingerprint reactionFingerprint = null;

    /**
     * <code>true</code> if <code>bitwise &</code> operation is supported by the DBMS, <code>false</code> otherwise.
     */
    boolean existsBitwiseAND = true;

    /** Fingerprint column counts of the consecutive local screening steps. */
    int[] columnCountsAtScreenening;

    boolean isScreening;
    boolean isBitwiseScreening;
    boolean isBitwiseScreeningLocally;
    boolean isBitwiseScreeningLocallyUsingCache;
    
    /** True if similarity search should be performed by JChem from the {@link JChemCache}. */
    boolean isSimilarityCheckingFromCache;
    
    /** True for HashCode screening. */
    boolean isHashScreening;
    JChemCache sCache = null;
    
    /** If false, then {@link #screenedVector} contains IDs, otherwise indices. */
    private boolean isScreenedContainsIndices = false;

    /**
     * Looked up with binary search during enumerated searches, so it must stay sorted ascending.
     */
    IntVector finalResultVector = null;

    /**
     * Vector of potential hits.
     */
    IntVector screenedVector;

    /** Screened vector before enumeration during enumerated search. */
    IntVector beforeEnumScreenedVector;

    // For Internal Monitoring
    Monitor screenMonitor = new Monitor();
        
    private Connection con;
    
    private boolean chemTermFilterInitialized = false;
    
    private boolean chemTermColumnsInitialized = false;

    /**
     * The SQL string for query, which retrieves the needed characteristics values for the current
     * <code>cd_id</code> value (including chemical terms), when evaluating needed chemical terms.
     */
    private String rowReaderSQL = null;

    /**
     * <code>cd_id</code> list from which the search should be performed.
     */
    private IntVector filterVector = null;

    private DatabaseProperties dbProp = null;

    private boolean queryModeBoolean;

    private final JChemSearchOptions searchOptions = new JChemSearchOptions(2);

    private String modifiedfFilterExpression = null;

    /** Chemical terms columns used in the substituted filter expression. */
    private String[] substitutedCTColumns = null;

    private final String filterConfigFile = null;

    /** IDs of screened-out structures, collected when the match count may be zero. */
    private IntVector nonHits = null;

    private final HashCode hc = new HashCode();

    /** Time of last modification of the structure table if it was last opened. */
    private String prevTimeStamp = null;
    /** Name of the structure table if it was opened last time. */
    private String prevTableName = null;
    private String timeStamp = null;

    /** Returned as all IDs for search type 3, null otherwise. */
    private IntVector allDissimID = null;

    /** Number of search threads. */
    private int threadsCount = 16;

    /**
     * These per-thread arrays are indexed from 0 to threadsCount - 1, so they must hold at least
     * threadsCount elements.
     */
    MolSearch[] molSearch;
    private Evaluator[] evaluator;
    private ChemJEP[] jep;
    private MolContext[] context;
    private Standardizer[] standardizer;
    private boolean queryIsStructuralKey;

    private boolean isEnumeratedSearch;
    private boolean noScreenReturnAll;    
    private boolean chemicalTermsSubstitution;

    private String queryStructure;
    private Molecule queryMol;
    private String structureTable;
    
    /**
     * Type of the structure table.
     */
    private int tableType;
    
    /** Whitelist of ID to filter on. */
    private int[] filterIDList;
    
    /** Blacklist of ID to filter out. Can be set together with {@see #filterIDList}. */
    private int[] filterIDNotList;
    
    private boolean firstEnumeratedStructure;
    
    /** Precalculated hash code, used once instead of calculating it. */
    Integer preCalculatedHashCode;
    
    /** Precalculated SMILES, used once if {@link #preCalculatedSmilesSet} is true. */
    byte[] preCalculatedSmiles;
    
    /** True if {@link #preCalculatedSmiles} is to be used at the next call. */
    boolean preCalculatedSmilesSet;
    
    /** Substitutes chemical terms columns into the filter expression. */
    private void initChemTermColumns() throws SQLException {
        // The early returns below leave this flag false, so the substitution is attempted again on
        // the next call.
        if (chemTermColumnsInitialized) {
            return;
            
        } else {
            // The substituted expression may change, so the filter built from it has to be rebuilt
            // as well.
            chemTermFilterInitialized = false;
            modifiedfFilterExpression = null;
        }
        chemicalTermsSubstitution = false;
        String filterExpression = searchOptions.getChemTermsFilter();

        if (filterExpression == null) {
            return;
        }
        
        // When a filter configuration is given, no column substitution is done and the raw
        // expression is used.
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
        
        modifiedfFilterExpression = su.getModifiedExpression("detected_CT_column_");
        
        // Null means the expression uses no chemical terms column, so chemicalTermsSubstitution
        // stays false.
        if (modifiedfFilterExpression == null) {
            return;
        }
        
        if (log.isTraceEnabled()) {
            log.trace("modifiedfFilterExpression: " + modifiedfFilterExpression);
        }
        
        chemicalTermsSubstitution = true;
        int[] usedColumns = su.getUsedColumns();
        int count = usedColumns.length;
        substitutedCTColumns = new String[count];
        
        for (int x=0; x < count; x++) {
            // getUsedColumns returns positions in ctColNames, not column names.
            substitutedCTColumns[x] = ctColNames[usedColumns[x]];
        }
        chemTermColumnsInitialized = true;
    }

    /** Builds the SQL reading the substituted chemical terms columns of one <code>cd_id</code>. */    
    private void getRowReaderSQL() {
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
        // The single placeholder takes the cd_id of the row being evaluated.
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
        if (prevEmptyQuery != null && prevEmptyQuery.booleanValue() != emptyQuery) {
            chemTermFilterInitialized = false;
        }
        
        prevEmptyQuery = emptyQuery;
        
        if (chemTermFilterInitialized) {
            return;
        }
        
        try {
            // A non-empty query outside search type 3 filters inside MolSearch. Otherwise the
            // filter is compiled into evaluators.
            if (!emptyQuery && searchOptions.getSearchType() != 3) {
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
        String filterExpression = searchOptions.getChemTermsFilter();

        if (filterExpression != null) {            
            String filterLocal = (modifiedfFilterExpression == null) ? filterExpression : modifiedfFilterExpression;
            
            // Evaluators and contexts are created once and reused. The expression is recompiled on
            // every initialization because it may have changed.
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
        boolean result = false;
        // The timestamp is compared only when the same table is opened again. A different table
        // never counts as changed.
        if (prevTableName != null && prevTableName.equals(structureTable)) {
            result = !TableInfo.checkTimeStamp(prevTimeStamp, timeStamp);
        } else {
            result = false;
        }
        // The current timestamp is stored even when the table name differs.
        prevTimeStamp = timeStamp;
        return result;
    }

    /**
     * Returns the identifiers of the structures contained in the searched table.
     * 
     * @return the identifiers of the structures contained in the searched table
     */
    private IntVector getAllIDs() throws SQLException {
        // Search type 3 returns allDissimID as it is, which may be null.
        if (searchOptions.getSearchType() == 3) {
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
        
        // Search type 5 on table type 3 skips fingerprinting, so the fingerprint fields keep their
        // values from the previous query.
        if (searchOptions.getSearchType() == 5 && tableType == 3) {
            return;
        }
        
        // With a precalculated hash code the fingerprint is not recomputed, because hash screening
        // uses the hash code instead.
        if (preCalculatedHashCode == null) {
            boolean checkForStructuralKey = !isEnumeratedSearch && !isMarkushQuery;
            
            // Superstructure searches always screen the whole molecule. Other searches screen only
            // the must fragment when the search is not a perfect type or the table type requires
            // it.
            boolean mustFragmentForScreen = (!searchOptions.isPerfectSearchType() || 
                    TableInfo.hasOnlyMustFragmentForScreen(tableType)
                    ) && !searchOptions.isSuperstructureSearch();
            Molecule molToScreen = mustFragmentForScreen ? SearchUtil.getMustFragment(mol) : mol;
           
            int[][] fingerprints = cofp.getCombinedFingerprints(molToScreen, queryStructure, queryModeBoolean,
                    checkForStructuralKey, true, tableType != 3);
            queryIsStructuralKey = cofp.queryIsKey();
            // Index 1 holds the screening fingerprint and index 0 the variant kept in
            // fingerprintNoRings.
            fingerprintInInts = fingerprints[1];
            fingerprintNoRings = fingerprints[0];

            fingerprint = BinaryDataUtil.getFingerprintInBytes(fingerprintInInts);

            if (reactionTable && searchOptions.getSearchType() == 3) {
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
        int[] enumFp = new int[fpCount];

        // Starting from all ones, AND keeps only the bits shared by every enumerated molecule. For
        // type 6, OR starting from zero collects every bit. For example, 0b1100 and 0b1010 give
        // 0b1000 with AND and 0b1110 with OR. If nothing is enumerated, the AND result stays all
        // ones.
        if (searchOptions.getSearchType() != 6) {
            Arrays.fill(enumFp, 0xffffffff);
        }

        MolEnumerator enumerator = SearchEnumerator.createMarkushEnumerator(6201, mol);
        while (enumerator.hasMoreElements()) {
            Molecule eMol = enumerator.nextElement();
            int[] singleFP = cofp.getCombinedFingerprint(new MolHandler(eMol), null, false, false);
            for (int y = 0; y < fpCount; y++) {
                if (searchOptions.getSearchType() != 6) {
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
     * A precalculated hash code is used exactly once, then cleared.
     */
    final int getHashCode(Molecule mol, int[] fp) {
        if (preCalculatedHashCode != null) {
            int hashCode = preCalculatedHashCode.intValue();
            preCalculatedHashCode = null;
            return hashCode;
        }
        return hc.getHashCode(mol, fp);
    }

    private final byte[] getSmiles(Molecule mol) {
        // The precalculated SMILES is likewise used once. It is returned even for Markush queries.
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
            // Every Java platform must support ASCII, so the catch below is not expected to run.
            return smi.getBytes("ASCII");
        } catch (UnsupportedEncodingException e) {
            assert false;
            return null;
        }
    }

    void getCandidates() throws SQLException, DatabaseSearchException {
        isScreenedContainsIndices = false;
        screenMonitor.start();

        int searchType = searchOptions.getSearchType();

        isScreening = searchType != 0 && searchType != 3;
        isHashScreening = isScreening && (searchType == 5 || hashCodeScreeningForFull);
        isBitwiseScreening = isScreening && searchType != 5 && !hashCodeScreeningForFull;
        isBitwiseScreeningLocally = isBitwiseScreening && (!existsBitwiseAND || sCache != null);
        isBitwiseScreeningLocallyUsingCache = (isBitwiseScreening || hashCodeScreeningForFull) && sCache != null;
        isSimilarityCheckingFromCache = searchType == 3 && sCache != null && fpCount == sCache.getFPColumnCount();

        int maxResultCount = searchOptions.getMaxResultCount();
        // Initial capacity only. A maxResultCount of 200 gives 400, and 0 (no limit) or search
        // type 3 gives 10000.
        int predictedSize = searchType == 3 ? 10000 : maxResultCount == 0 ? 10000 : 2*maxResultCount;

        // With noScreenReturnAll no screening is done. Every cached index, or every filter ID
        // converted to an index, becomes a candidate.
        if (sCache != null && noScreenReturnAll && filterVector == null) {
            fillScreenedVectorWithCandidateIndices();
        } else if (noScreenReturnAll && filterVector != null) {
            fillScreenedVectorWithFilterIndices();
        } else {
            boolean matchCountIncludesZero = false;
            if (searchOptions.getMatchCountOptions() != null) {
                matchCountIncludesZero = searchOptions.getMatchCountOptions().isMatchCountIncludesZero();
            }

            // Created only when zero match counts are allowed, and kept across calls so non-hits
            // from every enumerated structure accumulate.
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
            } else if (isBitwiseScreeningLocally) {
                // Local stepwise screening: the first step scans the table on the first column
                // group. Each later step rechecks only the survivors on the next group, in pieces
                // of at most batchSize. With 1200 survivors and a batchSize of 500, the pieces are
                // 500, 500 and 200.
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
                // Sorted so getIntersectedScreenedVector can look it up with binary search.
                nonHits.sort();
            }
        }
        
        if ("" != null && "".length() > 0 && (sCache != null || emptyQuery)) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, "");
        }
        
        // The ID filters compare IDs, so cache indices are converted first and the flag is cleared
        // to match.
        if (filterIDList != null || filterIDNotList != null) {
            retrieveFinalizedIDs(screenedVector);
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterIDList, filterIDNotList);
        }
        
        // With a cache, filterVector was already applied while filling the candidate indices.
        // Without one, it is applied here.
        if (filterVector != null && sCache == null) {
            retrieveFinalizedIDs(screenedVector);
            
            isScreenedContainsIndices = false;
            screenedVector = filterScreened(screenedVector, filterVector);
            
        }

        if (isEnumeratedSearch) {
            // The first enumerated structure keeps all candidates. Later ones drop IDs already in
            // finalResultVector, so no structure is matched twice.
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

        // For similarity search the monitor is not stopped here.
        if (searchType != 3) {
            screenMonitor.stop();
        }

        if (log.isTraceEnabled()) {
            log.trace("screenedVector: " + screenedVector.toString());
        }
    }

    /**
     * Merge-intersects the sorted candidates with the pre-enumeration candidates. Candidates
     * missing from the latter are recorded as non-hits when nonHits is kept. For example,
     * candidates [2,5,7] and pre-enumeration [5,7,9] give [5,7], and 2 becomes a non-hit.
     * candidatesVector is sorted in place.
     */
    private IntVector getIntersectedScreenedVector(IntVector candidatesVector, IntVector beforeEnumVector) {
        IntVector newNonHits = new IntVector();        
        IntVector newScreenedVector = new IntVector();
        // Cloned so that the conversion and sorting below leave the caller's vector unchanged.
        IntVector beforeEnumVectorClone = beforeEnumVector.cloneIntVector();
        int afterEnumIndex = 0;
        candidatesVector.sort();
        
        // When the candidates hold IDs, the clone is converted to IDs so that both sides compare
        // the same kind of value.
        if (!isScreenedContainsIndices) {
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
                    // Non-hits are stored as IDs, so a cache index is converted before the lookup.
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
        
        // Candidates left after the pre-enumeration vector is used up cannot be in it, so all of
        // them are non-hits.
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
    
    private void fillScreenedVectorWithFilterIndices() {
        if (beforeEnumScreenedVector != null) { // enumerated search
            // The pre-enumeration vector is shared, not copied, so later changes to screenedVector
            // also change it.
            screenedVector = beforeEnumScreenedVector;
        } else {
            // filterVector is copied first so it keeps its IDs while the copy is converted to
            // indices. A cache is required here.
            screenedVector = new IntVector(filterVector.size());
            screenedVector.addAll(filterVector);
            sCache.convertIDsToIndices(screenedVector);
        }
        isScreenedContainsIndices = true;  
    }
    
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
        // Converts in place. Callers must then clear isScreenedContainsIndices themselves.
        if (isScreenedContainsIndices) {
            sCache.convertIndicesToID(list);
        }
    }
}
