package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.resultset.JCCartResultSet;
import beldetia.jchem.cartridge.rmi.KilledTaskException;
import beldetia.jchem.cartridge.rmi.Miscellanious;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.SessionInfo;
import beldetia.jchem.cartridge.tunnel.search.DissimilaritySearchInfo;
import beldetia.jchem.cartridge.tunnel.search.PredicateInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.rmi.NoSuchObjectException;

/**
 * Provides SQL functions for similarity and dissimilarity search.
 */
public class JcSimilarity {
    private static final JCartLogger logger = JCartLogger.getLogger(JcSimilarity.class);

    /** Identifier for Tanimoto similarity search. */
    public static final int SIM_TYPE_TANI_SIM = 0;
    /** Identifier for Tanimoto dissimilarity search. */
    public static final int SIM_TYPE_TANI_DISSIM = 1;
    /** Identifier for reaction similarity search. */
    public static final int SIM_TYPE_REACT_SIM = 2;
    public static final int SIM_TYPE_MD_SIM = 3;
    public static final int SIM_TYPE_TVERSKY_SIM = 4;
    public static final int SIM_TYPE_TVERSKY_DISSIM = 5;

    private static Miscellanious misc;

    /**
     * For setting up a SQL function which performs similarity search.
     * Details are in <code>getSimilarityUc(...)</code> since that is the method used internally.
     *
     * @param query The encoded query structure/reaction.
     * @param jccOperator The JChem operator to be used.
     * @param start the start of the similarity predicate
     * @param stop the stop of the similarity predicate
     * @param opFlag the operator flag of the similarity predicate
     * @param searchOptions search options
     * @param idxSchema schema of the index
     * @param idxName name of the index
     * @param idxPartition partition or subpartition name
     * @param tblSchema the owner of table
     * @param tblName the table name
     * @param colName the column name
     * @param scanId the scan identifier the hits are associated with.
     *
     * @return null if success. For error handling: @see JavaStoredProcExceptionHandler
     *
     * @throws java.lang.Exception
     */
    public static String getSimilarity(String query, String jccOperator, String start, String stop,
                                       int opFlag,
                                       String searchOptions, String idxSchema, String idxName,
                                       String idxPartition,
                                       String tblSchema, String tblName, String colName,
                                       long scanId)
            throws Exception {
        try {
            // start, stop and opFlag travel together as one PredicateInfo.
            getSimilarityUc(query, jccOperator, new PredicateInfo(start, stop, opFlag),
                    searchOptions, idxSchema, idxName, idxPartition, tblSchema, tblName, colName, scanId);
            // null tells the SQL caller the search succeeded; failures come back as the handler's
            // return string and are not thrown.
            return null;
        } catch (Exception e) {
            // A NoSuchObjectException from the remote side is reported to the caller as a killed
            // task, not as the raw exception.
            if (e instanceof NoSuchObjectException) {
                return JavaStoredProcExceptionHandler.handleTopLevelError(new KilledTaskException("No such object"));
            }
            return JavaStoredProcExceptionHandler.handleTopLevelError(e);
        }
    }

    /**
     * Same as <code>getSimilarity(...)</code> except the <code>PredicateInfo</code> parameter.
     * @param predInfo PredicateInfo class holding parameters on similarity/dissimilarity predicate
     * @param query The encoded query structure/reaction.
     * @param jccOperator The JChem operator to be used.
     * @param searchOptions search options
     * @param idxSchema the index schema
     * @param idxName index name
     * @param idxPartition partition or subpartition name
     * @param tblSchema the owner of table
     * @param tblName the table name
     * @param colName the column name
     * @param scanId the scan identifier the hits are associated with.
     *
     * @throws java.lang.Exception
     */
    private static void getSimilarityUc(String query, String jccOperator, PredicateInfo predInfo,
                                        String searchOptions, String idxSchema, String idxName,
                                        String idxPartition,
                                        String tblSchema, String tblName,
                                        String colName, long scanId) throws Exception {
        // The index descriptor is resolved through the current stored procedure session from the
        // schema, index, partition, table and column names.
        JCartIndexDescriptor idxDesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                idxSchema, idxName, idxPartition, tblSchema, tblName, colName);

        // The guard skips building the descriptor text when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(idxDesc.toString());
        }

        SessionInfo sessionInfo = JavaStoredProcSession.instance().getSessionInfo();

        CxOptions jcOpts = new CxOptions(searchOptions);

        // When the options contain no threadCnt, 0 is passed on.
        int threadCount = jcOpts.getIntValue("threadCnt", 0);

        // The same usrOpId option value goes into the search info and into the sendSearchInfo call
        // below.
        DissimilaritySearchInfo searchInfo =
                new DissimilaritySearchInfo(scanId, idxDesc, sessionInfo,
                        jcOpts.getStringValue("usrOpId"), threadCount, predInfo,
                        query, jccOperator, searchOptions,
                        true, JFunctions.profileId,
                        JFunctions.getOldVsn(idxSchema, idxName, idxPartition));
        JCCartResultSet rset =
                JFunctions.sendSearchInfo(searchInfo, jcOpts.getStringValue("usrOpId"));
        // The hits are stored under scanId; this method returns nothing itself.
        JFunctions.addScanResult(scanId, rset);
    }
}
