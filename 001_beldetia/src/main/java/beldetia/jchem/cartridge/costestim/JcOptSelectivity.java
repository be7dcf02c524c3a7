/*
 * Estimates how selective a cartridge operator query is, as a percent of index rows, so a domain
 * index cost can be derived. The public getSelectivity entry points turn a BLOB query into a
 * string, turn any failure into a plain Exception, and delegate to getSelectivity0. That method
 * finds the index from the table column and picks an estimator from substrings of the operator
 * name. Substructure and similarity estimates run a real hit count and divide it by the row count
 * from optimizer statistics. Exact match uses hash-column statistics and falls back to a real
 * count when that guess is coarse. Tanimoto uses a fixed threshold table, and matchcount and
 * evaluate return a constant 50.
 */
package beldetia.jchem.cartridge.costestim;

import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.BLOB;

/**
 * Provides functionality for determining correct domain index cost for the query
 *
 */
public class JcOptSelectivity {

    private static final JCartLogger logger = JCartLogger.getLogger(JcOptSelectivity.class);

    /** Tanimoto similarity selectivities for similarity search: {threshold, selectivity in percents}. */
    private static final double[][] tanimSel = {
        {0.95,     0.0005},
        {0.9,      0.0007},
        {0.85,     0.0022},
        {0.8,      0.0032},
        {0.75,     0.0045},
        {0.7,      0.0120},
        {0.65,     0.0194},
        {0.6,      0.0369},
        {0.55,     0.0677},
        {0.5,      0.3316},
        {0.45,     2.2933},
        {0.4,      13.8753},
        {0.35,     40.4911},
        {0.3,      64.0135},
        {0.25,     80.0304},
        {0.2,      89.8136},
        {0.15,     95.5826},
        {0.0,      99.9999},
    };

    /**
     * Not instantiable; every member is static.
     */
    private JcOptSelectivity() {
    }
    
    /**
     * Get the name of the index table in a format <owner,indextable>.
     */
    private static String[] getIdxTableOwnerAndName(String idxSchema, String idxName, String idxPartition) throws Exception {
        String owner = null;
        String tableName = null;
        
        // The returned name may or may not carry an owner prefix, so it is split below.
        String idxTableQName = JcMetaDataFunctions.getJspInstance().getIdxTableQName(idxSchema, idxName, idxPartition, true);
        int dotPos = idxTableQName.indexOf('.');
        // An unqualified name belongs to the session's real user. Names are upper-cased to match
        // the dictionary views queried later. For example, "scott.idx_t" gives {"SCOTT", "IDX_T"},
        // split at the first dot only.
        if (dotPos == -1) {
            owner = JavaStoredProcSession.instance().getRealUser();
            tableName = idxTableQName.toUpperCase();
        } else {
            owner = idxTableQName.substring(0, dotPos).toUpperCase();
            tableName = idxTableQName.substring(dotPos+1).toUpperCase();
        }
        
        return new String[] {owner, tableName};
    }
    
    /**
     * Calculate the number of molecule in the index. (see: num_rows)
     */
    public static int getNumRows(String idxSchema, String idxName, String idxPartition) throws Exception {
        String[] on = getIdxTableOwnerAndName(idxSchema, idxName, idxPartition);
        String owner = on[0];
        String tableName = on[1];

        ResultSet rset = null;
        // num_rows comes from the last statistics gathering, not a live count, so it may be stale
        // or NULL.
        String sql = "select num_rows from all_tables where owner = ? and table_name = ?";
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            rset = pstmt.executeQuery();
            if (rset.next()) {
                // The NUMBER value is narrowed to int through BigInteger. Missing statistics count as 0.
                java.math.BigDecimal numRowsValue = rset.getBigDecimal(1);
                int numRows = numRowsValue == null ? 0 : numRowsValue.toBigInteger().intValue();
                if (logger.isDebugEnabled())
                    logger.debug("getNumRows: numRows=" + numRows);
                return numRows;
            } else {
                // No row means the index table is not visible in ALL_TABLES under this owner and
                // name.
                throw new Exception("No index table: " + owner + "." + tableName);
            }
        } finally {
            // Closes both the result set and the statement on every path, including the exception
            // above.
            JavaStoredProcSession.instance().close(rset, pstmt);
        }
    }

    /**
     * Calculates the selectivity of the query.
     * @return The selectivity in percents.
     */
    public static float getSelectivity(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
            String tablePartLower, String tablePartUpper,  String start, String stop, int opFlag, 
            BLOB query, String options) throws Exception {
        // Only converts the BLOB to a string; the String overload does the work.
        return getSelectivity(opSchema, opName, tableSchema, tableName, tableCol, 
                tablePartLower, tablePartUpper,  start, stop, opFlag, JCFunctionsBlob.blobToString(query), options);
    }

    /**
     * Calculates the selectivity of the query.
     * @return The selectivity in percents.
     */
   public static float getSelectivity(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
            String tablePartLower, String tablePartUpper,  String start, String stop, int opFlag, 
            String query, String options) throws Exception  {

        if (logger.isDebugEnabled())
                logger.debug("getSelectivity called: "+opSchema+", "+opName+", "+tableSchema+", "+tableName+", "+
				tableCol+", "+tablePartLower+", "+tablePartUpper+", "+start+", "+stop+", "+opFlag+", "+
               query+", "+options);


        try {
            // Any Throwable, including Errors, is printed and rethrown as an Exception that
            // carries only the message text.
            return getSelectivity0(opSchema, opName, tableSchema, tableName, tableCol, 
                    tablePartLower, tablePartUpper, start, stop, opFlag, query, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            throw new Exception(throwable.getMessage());
        }
    }

    /**
     * Calculates the selectivity of the query.
     * @return The selectivity in percents.
     */
    public static float getSelectivity0(String opSchema, String opName, String tableSchema, String tableName, String tableCol,
            String tablePartLower, String tablePartUpper,  String start, String stop, int opFlag, 
            String query, String options) throws Exception  {

        // The index is found from the indexed table column and the operator's schema, and the
        // results are used below as {schema, name}.
        String[] idxSchemaAndName = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(tableSchema, tableName, tableCol, opSchema);
        String idxSchema = idxSchemaAndName[0];
        String idxName = idxSchemaAndName[1];

        // Placeholder; every branch below overwrites it.
        float sel = 50.0f;

        // Case-sensitive substring tests on the operator name, where the first match wins, so a
        // name such as JC_CONTAINS goes to the substructure estimate.
        if (opName.indexOf("CONTAINS") != -1) {
            sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, options);
        } else if (opName.indexOf("COMPARE") != -1) {
            // COMPARE with no options is treated as a substructure search. With options, their "t"
            // value picks the estimator.
            if (options == null) {
                sel = getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, options);
            } else {
                sel = getGenericSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, start, stop, opFlag, query, options);
            }
            
        } else if (opName.indexOf("EQUALS") != -1) {
            sel = getPerfectSearchSelectivity(idxSchema, idxName, query);
        } else if (opName.indexOf("MATCHCOUNT") != -1) {
            sel = getMatchCountSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        } else if (opName.indexOf("EVALUATE") != -1) {
            sel = getEvaluateSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, query, options);
        } else if (opName.indexOf("TANIMOTO") != -1) {
            sel = getTanimotoSelectivity(start, stop, opFlag);
        } else {
            if (logger.isInfoEnabled())
                logger.info("Operator " + opName + " not supported for cost extimations");
            // -1 tells the caller that no estimate is available.
            sel = -1.0f;
        }

        if (logger.isDebugEnabled())
            logger.debug("Returning: " + sel);

        return sel;
    }

    static float getTanimotoSelectivity(String start, String stop, int opFlag) {
        // A missing stop means only a lower threshold, and the table value is used directly. If
        // start is also null, Double.parseDouble throws a NullPointerException.
        if (stop == null) {
            return getTanSelByThreshold(Double.parseDouble(start));
        }
        if (start == null) {
            // A missing start means only an upper bound, so the complement of the table value for
            // stop is used.
            return 100.0f - getTanSelByThreshold(Double.parseDouble(stop));
        }
        double strt = Double.parseDouble(start);
        double stp = Double.parseDouble(stop);
        // An empty or inverted range gets a fixed, near-total selectivity.
        if (strt >= stp) return 99.998f;
        // Simplifies to sel(start) - sel(stop). For example, start 0.4 and stop 0.5 give 13.8753 -
        // 0.3316 = 13.5437 percent.
        return 100.0f - getTanSelByThreshold(stp) - (100.0f - getTanSelByThreshold(strt));
    }

    /** Returns the selectivity belonging to the table threshold nearest to the given one. */
    private static float getTanSelByThreshold(double t) {
        // Any finite threshold is within 1000 of a row, so the loop always replaces -1. A NaN
        // threshold never passes the comparison, so the array access below throws.
        int idxMinDelta = -1;
        double minDelta = 1000;
        double d;
        for (int ix=0; ix<tanimSel.length; ix++) {
            d= Math.abs(t-tanimSel[ix][0]);
            // The strict comparison keeps the earlier, higher-threshold row when two rows are
            // equally near.
            if (d<minDelta) {
                minDelta = d;
                idxMinDelta = ix;
            }
        }
        return (float) tanimSel[idxMinDelta][1];
    }

	/**
	 * Generic search
	 */
    private static float getGenericSearchSelectivity(String idxSchema, String idxName, String tableSchema, String tableName, String tableCol,
			String start, String stop, int opFlag, String query, String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getGenericSearchSelectivity called");
        }
        
        // The "t" option holds the search type that chooses the estimator below.
        CxOptions jcOptions = new CxOptions(options);
        String searchType = jcOptions.getStringValue("t");
        // No search type defaults to a substructure estimate.
        if (searchType==null)
            return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, 
                    start, stop, opFlag, query, jcOptions);
        if (searchType.equalsIgnoreCase("s") || searchType.equalsIgnoreCase("na"))
        	return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, 
        			start, stop, opFlag, query, jcOptions);
        if (searchType.equalsIgnoreCase("t"))
        	return getSimilaritySearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, 
        			start, stop, opFlag, query, jcOptions);
        if (searchType.equalsIgnoreCase("p") || searchType.equalsIgnoreCase("d"))
        	return getPerfectSearchSelectivity(idxSchema, idxName, query);
        // These search types yield -1 (no estimate). Any type not listed in this method throws
        // UnsupportedOperationException.
        if (searchType.equalsIgnoreCase("e") || searchType.equalsIgnoreCase("ef") 
        		|| searchType.equalsIgnoreCase("r")
        		|| searchType.equalsIgnoreCase("f") || searchType.equalsIgnoreCase("ff") 
        		|| searchType.equalsIgnoreCase("u"))
        	return -1.0f ;
        else throw new UnsupportedOperationException();
	}
    
    /**
     * Substructure search.
     */
    private static float getSubstrSearchSelectivity(String idxSchema, String idxName, String tableSchema, 
            String tableName, String tableCol, String start, String stop, int opFlag, String query, String options) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getSubstrSearchSelectivity called");
        }
        // Parses the raw option string, then uses the CxOptions overload.
        CxOptions jcOptions = new CxOptions(options);
        return getSubstrSearchSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, 
                start, stop, opFlag, query, jcOptions);
    }
    
    private static float getSubstrSearchSelectivity(String idxSchema, String idxName, String tableSchema, 
            String tableName, String tableCol, String start, String stop, int opFlag, String query, 
            CxOptions jcOptions) throws Exception {
    	// The ctFilter option is dropped from the passed object, which is also changed for the
    	// caller, before the hit count runs.
    	jcOptions.removeOption("ctFilter");
        // Forces search type "na" for the hit count.
        return getSelectivity(idxSchema, idxName, tableSchema, tableName, tableCol, 
                start, stop, opFlag, query, jcOptions, "na");
	}

    /** 
     * Exact match
     * @throws Exception 
     */
    private static float getPerfectSearchSelectivity(String idxSchema, String idxName, String query) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getPerfectSearchSelectivity called");
        }
        
        // first, get the number of distinct hash codes from the column statistics
        StringBuffer sqlBuffer = new StringBuffer();
        // The number of distinct CD_HASH values in the index table approximates how many different
        // structures it holds.
        sqlBuffer.append("SELECT num_distinct ");
        sqlBuffer.append("FROM ALL_TAB_COL_STATISTICS ");
        sqlBuffer.append("WHERE ");
        sqlBuffer.append("owner = ? ");
        sqlBuffer.append("AND table_name = ? " );
        sqlBuffer.append("AND column_name = 'CD_HASH'");
        
        // A null partition means the whole index table.
        String[] on = getIdxTableOwnerAndName(idxSchema, idxName, null);
        String owner = on[0];
        String tableName = on[1];
        
        int numDistinct = 0;
        
        ResultSet rs = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            pstmt.setString(1, owner);
            pstmt.setString(2, tableName);
            rs = pstmt.executeQuery();
            // A missing statistics row is reported as a missing index table.
            if (!rs.next()) {
                throw new Exception("No index table: " + owner + "." + tableName);
            }
            // JDBC getInt returns 0 for SQL NULL, so missing column statistics lead to the zero
            // result below.
            numDistinct = rs.getInt(1);
            if (logger.isDebugEnabled()) {
                logger.debug("getPerfectSearchSelectivity: numDistinct=" + numDistinct);
            }
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
        
        int numRows = getNumRows(idxSchema, idxName, null);
        // With no rows or no distinct-value statistics, the estimate is 0.
        if (numRows == 0 || numDistinct == 0) {
            return 0.0f;
        } else {
            // Divided in int arithmetic before widening. For example, 1000 rows and 10 distinct
            // hashes give 1000/10/2 = 50.
            float estimHitCount = numRows/numDistinct/2;
            // Continuing the example, 50*100/1000 = 5 percent. With 100 distinct hashes,
            // 5*100/1000 = 0.5, which is raised to 1.
            float estimSel = Math.max(1, ((estimHitCount*100)/numRows));
            // The rough estimate is about 50/numDistinct percent, so this branch runs only when
            // there are fewer than about 25 distinct hashes.
            if (estimSel > 2) {
                // estimate is too coarse: count the rows having the query's hash code
                JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), idxSchema, idxName);       
                InsertReqData requestData = new InsertReqData();
                JCartDml.fillInCommonRequestData(idxDescriptor,requestData);
                requestData.structure = query;
                // The DmlServer's insert-data routine computes the query structure's hash code the
                // same way stored rows get theirs.
                Dml dmlServer = (Dml) RmiDirectory.instance().getServer("DmlServer");
                InsertRespData respData = dmlServer.createInsertData(requestData);
                int hashCode = respData.hashCode;

                // Owner and table come from the dictionary lookup above; only the hash value is
                // bound.
                String sql = "select count(*) from "+ owner + "." +tableName + " where cd_hash = ?";
                rs = null;
                pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
                try {
                    pstmt.setInt(1, hashCode);
                    rs = pstmt.executeQuery();
                    // count(*) always returns exactly one row.
                    rs.next();
                    // Matching rows as a percent of all rows, floored at 1. For example, a count of 70
                    // in 1000 rows gives 7.
                    estimSel = Math.max(1, (rs.getInt(1) * 100.0f) / numRows);
                } finally {
                    JavaStoredProcSession.instance().close(rs, pstmt);
                }
            }
            return estimSel;
        }
    }

    /**
     * Calculates the exact search selectivity. This implementation is based on the function 
     * {@link JFunctions#getHitCount(String, String, String, String, String, String, String, String, String, String, String, int, String, String, long)}
     */
    private static float getSimilaritySearchSelectivity(String idxSchema, String idxName, String tableSchema,
            String tableName, String tableCol, String start, String stop, int opFlag, String query, CxOptions jcOptions)
    throws Exception {
        // Same as the substructure path, but forces search type "t".
        return getSelectivity(idxSchema, idxName, tableSchema, tableName,
                tableCol, start, stop, opFlag, query, jcOptions, "t");
    }
    
    private static float getSelectivity(String idxSchema, String idxName,
            String tableSchema, String tableName, String tableCol,
            String start, String stop, int opFlag, String query,
            CxOptions jcOptions, String searchType) throws Exception {
        // Always null, so the hit count and row count cover the whole index.
        String idxPartition = null;
        String jpName = JcMetaDataFunctions.getJspInstance().getPropertyTableName(idxSchema, idxName, idxPartition);
        
        //if we have the jcOptions passed, set/overwrite t
        String options = "t:" + searchType;
        // Any existing "t" in the caller's options object is overwritten, and the rest of its
        // options are passed on unchanged.
        if (jcOptions != null) {
        	jcOptions.setOptionValue("t", searchType);
        	options = jcOptions.toString();
        }
        // The hit count runs as JC_COMPARE whatever operator was asked for, with the property
        // table name found above.
        int hitCount = JFunctions.getHitCount(idxSchema, idxName, idxPartition, tableSchema, tableName, tableCol, jpName, 
                "JC_COMPARE", null, start, stop, opFlag, query, options, -1L);

        int numRows = getNumRows(idxSchema, idxName, idxPartition);
        if (numRows == 0) {
            return 0.0f;
        }
        
        // Int division before widening to float, so fractions are dropped. For example, 15 hits in
        // 1000 rows gives 1500/1000 = 1, and 7 hits gives 0.
        return (100 * hitCount) / numRows;
    }

    private static int getMatchCountSelectivity(String idxSchema, String idxName, String tableSchema,
            String tableName, String tableCol, String query, String options) throws Exception {
        // Always 50, because the helper returns its default.
        return getPredictedSelectivityValue(idxSchema, idxName, "matchcount", 50);
    }

    private static int getEvaluateSelectivity(String idxSchema, String idxName, String tableSchema,
            String tableName, String tableCol, String query, String options) throws Exception {
        return getPredictedSelectivityValue(idxSchema, idxName, "evaluate", 50);
    }

    /**
     * Ignores every argument except dfltValue.
     */
    private static int getPredictedSelectivityValue(String idxSchema, String idxName, String optype, int dfltValue) {
        // no estimation formula yet: the default value is returned
        return dfltValue;
    }
}
