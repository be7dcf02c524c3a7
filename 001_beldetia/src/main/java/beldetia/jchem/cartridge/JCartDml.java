/*
 * Static entry points that keep a chemical-structure index table, and the per-descriptor MD tables
 * that go with it, in step with inserts, updates and deletes. Molecule properties come from a
 * remote DML server found through RmiDirectory. Each result lands in the shared static
 * responseData, and the statement builders read it to produce SQL whose placeholder order must
 * match the bind order that follows. The static requestData, fpRequestData and responseData carry
 * state from one step to the next, so each entry point runs the same sequence: reset, fill the
 * request, compute properties, optionally search for duplicates, write the rows. Each successful
 * write is then recorded through storeUpdate with a one-byte update type: 4 for a single insert, 5
 * for several, 0 for an update, 2 for a delete by rowid and 3 for a delete by condition.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.dml.UpdateLogProcessor;
import beldetia.jchem.cartridge.jcservcli.LocalPerfectSearchResult;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JavaStoredProcExceptionHandler;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.oresident.dml.IndexTableDml;
import beldetia.jchem.cartridge.oresident.dml.MarkushIndexTableDml;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.rmi.Dml;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.TableScan;
import beldetia.jchem.cartridge.rmi.client.RmiDirectory;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.InsertFpReqData;
import beldetia.jchem.cartridge.tunnel.InsertReqData;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.tunnel.MdMetaData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Holds only static members; every method works on the static request and response fields below,
 * so calls that overlap on those fields would see each other's data.
 */
public class JCartDml implements Debug {

    private static JCartLogger logger = JCartLogger.getLogger(JCartDml.class);

    public static final int DML_TYPE_INSERT = 0;
    public static final int DML_TYPE_UPDATE = 1;
    public static final int DML_TYPE_DELETE = 2;

    /**
     * Caches the type of the cd_structure column per index table.
     */
    private static Hashtable cdStructColTypeCache = new Hashtable();

	/**
	 * Structure request sent to the DML server; entry points reset it and refill the structure and
	 * fingerprint settings before each getMolProps call, and insertMolMulti and
	 * insertMolPropsInBatch reuse whatever their caller left in it.
	 */
	private static InsertReqData requestData = new InsertReqData();
    
	/**
	 * Request used only for index subtype 1, where the column value is passed to the server as
	 * fpAsBitString instead of as a structure.
	 */
	private static InsertFpReqData fpRequestData = new InsertFpReqData();

	/**
	 * Current molecule's computed properties; getMolProps replaces the object outright, and every
	 * SQL builder, the duplicate search and insertMds/updateMds read from whichever object it
	 * holds at that moment.
	 */
	static InsertRespData responseData = new InsertRespData();

    /**
     * Receives every change record written by storeUpdate.
     */
    private static UpdateLogProcessor updateLogProcessor = new UpdateLogProcessor();

    /**
     * Private constructor; the class is never instantiated.
     */
    private JCartDml() {
    }

    /**
     * Returns the JDBC type of the cd_structure column of the index table.
     */
    public static int getCdStructColType(JCartIndexDescriptor idxDescriptor) throws Exception {
        // On a cache miss, prepares a select of cd_structure only to read column 1's JDBC type
        // from the result metadata, without fetching any row; the type then stays cached under the
        // qualified table name until delCdStructColTypeCacheEntry or clearCdStructColTypeCache
        // removes it.
        String idxTableQName = idxDescriptor.getIdxTableQName();
        Integer t = (Integer) cdStructColTypeCache.get(idxTableQName);
        if (t == null) {
            ResultSet rset = null;
            PreparedStatement pstmt = JavaStoredProcSession.instance()
                    .prepareStatement("select cd_structure from " + idxTableQName);
            try {
                rset = pstmt.executeQuery();
                t = new Integer(rset.getMetaData().getColumnType(1));
                cdStructColTypeCache.put(idxTableQName, t);
            } finally {
                // Closed in finally so a failing query still releases the statement.
                JavaStoredProcSession.instance().close(rset, pstmt);
            }
        }
        return t.intValue();
    }

    /**
     * Drops every cached column type, so the next getCdStructColType call per table queries the
     * database again.
     */
    public static void clearCdStructColTypeCache() {
        cdStructColTypeCache.clear();
    }

    /**
     * The key has to be the same qualified name string that getIdxTableQName returned when the
     * entry was cached, or nothing is removed.
     */
    public static void delCdStructColTypeCacheEntry(String tableName) {
    	cdStructColTypeCache.remove(tableName);
    }
    
    /**
     * Returns the first perfect-search hit, in result order, whose cd_id differs from
     * cdIdToUpdate, or -1 when there is none; insertSingleMol passes -1 because it has no row of
     * its own to exclude, while updateMol passes the row being updated.
     */
    private static int perfectSearchForDuplicate
    		(JCartIndexDescriptor idxDescriptor, int cdIdToUpdate) throws Exception { 
    	if (logger.isDebugEnabled()) {
    		logger.debug("requestData.structure=" + requestData.structure);
    		logger.debug("responseData.structure=" + responseData.structure);
    		logger.debug("responseData.smilesOrSmarts=" + responseData.smilesOrSmarts);
    	}
        // A non-query index skips the search when the server returned no structure or an empty
        // molecule; a query index searches even in that case.
        if (!idxDescriptor.isQueryIndex() && 
        		(responseData.structure == null || JFunctions.isEmptyMol(responseData.smilesOrSmarts)) ) {
        		return -1;
        }
    	// All search inputs (structure, SMILES/SMARTS, generic tautomer and hash code) come from
    	// responseData, so getMolProps must have run for this molecule first.
    	TableScan perfectScanResult = new LocalPerfectSearchResult(idxDescriptor,
    					responseData.structure, responseData.smilesOrSmarts, 1, 
    					responseData.genericTautomer, null, responseData.hashCode); 
    	try {
			// getNextHits returns batches of cd_ids until it yields null; the first qualifying hit
			// ends the whole search.
			for (int [] res = perfectScanResult.getNextHits(); 
					res != null;
					res = perfectScanResult.getNextHits()) {
				for (int ix = 0; ix < res.length; ix++) {
					if (res[ix] != cdIdToUpdate) {
						return res[ix];
					}
				}
			}
    	} finally {
    		// Disposed in finally so that the early return inside the loop, or an exception, still
    		// frees the search result.
    		perfectScanResult.dispose();
    	}
		return -1;
    }

    /**
     * Rowid variant: each hit's cd_id is turned into its rid with one query per hit, and a null
     * rowidToUpdate makes any hit count as a duplicate; returns that rid or null.
     */
    private static String perfectSearchForDuplicate
    							(JCartIndexDescriptor idxDescriptor, String rowidToUpdate) throws Exception {
    	if (logger.isDebugEnabled()) {
    		logger.debug("requestData.structure=" + requestData.structure);
    		logger.debug("responseData.structure=" + responseData.structure);
    		logger.debug("responseData.smilesOrSmarts=" + responseData.smilesOrSmarts);
    	}
        if (!idxDescriptor.isQueryIndex() && 
        		(responseData.structure == null || JFunctions.isEmptyMol(responseData.smilesOrSmarts)) ) {
        		return null;
        }
    	TableScan perfectScanResult = new LocalPerfectSearchResult(idxDescriptor,
    					responseData.structure, responseData.smilesOrSmarts, 1, 
    					responseData.genericTautomer, null, responseData.hashCode); 
    	try {
			for (int [] res = perfectScanResult.getNextHits(); 
					res != null;
					res = perfectScanResult.getNextHits()) {
				for (int ix = 0; ix < res.length; ix++) {
					String duplicateRowid = getRowidForCdId(idxDescriptor, res[ix]);
					// A hit equal to the row being updated is the row itself, so it is skipped and
					// the scan goes on.
					if (rowidToUpdate == null || !duplicateRowid.equals(rowidToUpdate)) {
						return duplicateRowid;
					}
				}
			}
    	} finally {
    		perfectScanResult.dispose();
    	}
		return null;
    }

    /**
     * Chooses the SQL text for the internal structure value: "?" normally, or empty_blob() for a
     * query index whose SMARTS exceeds 4000 characters, in which case the caller binds nothing
     * there and writes the blob after the statement runs; for example, a 4001-character SMARTS
     * gets empty_blob() and is then loaded through updateInternalStructBlob.
     */
    private static String getInternalStructPlaceHolder(JCartIndexDescriptor idxDescriptor)
             throws Exception {
        String internalStructPlaceHolder = "?";
        if (responseData == null) {
            return internalStructPlaceHolder;
        }
        if (idxDescriptor.isQueryIndex()) {
            if (responseData.smilesOrSmarts != null &&
                    responseData.smilesOrSmarts.length() > 4000) {
                internalStructPlaceHolder = "empty_blob()";
            }
        } else {
            // Side effect for non-query indexes: checkSmiles sets smilesOrSmarts to null when it
            // is longer than the cd_smiles column, so this call must come before
            // setInternalStructValue binds the value.
            responseData.smilesOrSmarts = checkSmiles(responseData.smilesOrSmarts,
                    idxDescriptor.getIdxTableQName());
        }
        return internalStructPlaceHolder;
    }

    /**
     * The internal structure goes to cd_smarts for a query index and to cd_smiles otherwise;
     * updateInternalStructBlob writes cd_smarts only.
     */
    private static String getInternalStructColName(JCartIndexDescriptor idxDescriptor)
            throws Exception {
        String internalStructColName = "cd_smiles";
        if (idxDescriptor.isQueryIndex()) {
            internalStructColName = "cd_smarts";
        }
        return internalStructColName;
    }

    /**
     * Binds the internal structure at paramIdx: a query index gets the bytes from
     * JFunctions.encodeDbString, others the plain string; callers use it only when the placeholder
     * is "?".
     */
    private static void setInternalStructValue(JCartIndexDescriptor idxDescriptor,
             PreparedStatement ps, int paramIdx) throws Exception {
        if (idxDescriptor.isQueryIndex()) {
            ps.setBytes(paramIdx, JFunctions.encodeDbString(responseData.smilesOrSmarts));
        } else {
            ps.setString(paramIdx, responseData.smilesOrSmarts);
        }
    }

    /**
     * Public entry for inserting one row into an index table; returns null on success, does
     * nothing for a JChem table index, and otherwise returns whatever handleTopLevelError makes of
     * the exception.
     */
    public static String insertMolIntoIndexTable(String molecule, String idxSchema, String idxName,
    		 String idxPartition, String tblSchema, String tblName, String colName, String rid) throws Exception {
		try {
			JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), 
					idxSchema, idxName, idxPartition, tblSchema, tblName, colName);
			if (idxDescriptor.isJChemTable()) {
				return null;
			}
			insertMolIntoIndexTable(molecule, idxDescriptor, rid);
			return null;
		} catch (Exception exception) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
		}
    }

    /**
	 * Inserts the properties of a structure into the index table.
	 * 
	 * @param molecule A String of the representation of the molecule
	 * 	  ie. SMILES or MOLFILE.
	 * @param idxDescriptor JCartIndexDescriptor instance containing all information on the index table. 
	 * @param rid The rid for the insert.
	 */
	static void insertMolIntoIndexTable(String molecule, 
			JCartIndexDescriptor idxDescriptor, String rid) throws Exception {
		// Repeats the JChem table check because this overload is also called directly within the
		// package.
		if (idxDescriptor.isJChemTable()) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("insertMolIntoIndexTable: Processing str='" + molecule + "'");
		}
		// Clears the previous molecule's results, since the fields of responseData are reused
		// across calls.
		responseData.reset();
		// Subtype 1: the column value is sent as a bit string; a null value gets a fresh response
		// whose fps array is all zeros with fingerprint bits / 32 entries, for example 512 bits
		// gives 16 ints, and whose other fields keep their defaults.
		if (idxDescriptor.getIdxSubType() == 1) {
			if (molecule == null) {
				responseData = new InsertRespData();
				int numOfBits = idxDescriptor.getFingerPrintProps()[0];
				responseData.fps = new int[numOfBits/32]; 
			} else {
				fpRequestData.fpAsBitString = molecule;
				responseData = getDml().createInsertData(fpRequestData);
			}
		} else {
			requestData.reset();
            requestData.structure = molecule;
            // Set to true here so that a badly formatted structure makes the server raise an error
            // instead of the row being skipped.
            requestData.haltOnBadFormat = true;
			fillInCommonRequestData(idxDescriptor, requestData);
			// A value that may be a LOB seed gets empty fingerprints from setFpsEmpty instead of a
			// server round trip.
			if (JFunctions.mayBeLobSeed(molecule)) {
				responseData.setFpsEmpty(requestData);
			} else {
				responseData = getMolProps(idxDescriptor, requestData);
			}
            // Duplicate check with a null rowid, so any existing hit is a duplicate; it runs only
            // for non-subtype-1 indexes and throws DuplicateStructureException when one is found.
            duplicateFilteringMaybe(idxDescriptor, null);
		}
		// Markush indexes are written by MarkushIndexTableDml, which returns the new cd_id; the
		// SQL and MD handling below is skipped for them.
		if (idxDescriptor.isMarkushIndex()) {
			IndexTableDml dml = new MarkushIndexTableDml(JavaStoredProcSession.instance(),
                                    idxDescriptor);
			int cdId = dml.insert(responseData, rid);
			storeUpdate(idxDescriptor, (byte) 4, cdId);
			return;
		}
		// Each call consumes one value from the table's sequence, even if the insert then fails.
		int cdId = getNextFreeCdId(idxDescriptor);
        // Computing the placeholder first also applies the checkSmiles truncation to null before
        // any value is bound.
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
		// Column order must match the bind order below: cd_id, rid, internal structure, formula,
		// sortable formula, molweight, hash, flags, then cd_fp1..cd_fpN and any extra columns from
		// ctColNamesAndValues.
		StringBuffer colList = new StringBuffer();
		colList
          .append("cd_id, rid, ")
          .append(internalStructColName)
          .append(", cd_formula, cd_sortable_formula, cd_molweight, ")
          .append("cd_hash, cd_flags");
		for (int i = 0; i < responseData.fps.length; i++) {
			colList.append(", cd_fp" + (i + 1));
		}
        addColumnNamesToColumnList(responseData.ctColNamesAndValues, colList);
		StringBuffer stmt_buf = new StringBuffer();
		stmt_buf.append("INSERT INTO ")
  		  .append(idxDescriptor.getIdxTableQName())
  		  .append(" (")
  		  .append(colList.toString())
  		  .append(") VALUES(?,");
		// The leading "?" is for cd_id; the loop adds placeholders for rid, internal structure (i
		// == 1), formula, sortable formula, molweight, hash and flags plus one per fingerprint;
		// with 16 fingerprints, 23 slots follow cd_id, matching the 24 listed columns.
		int molPropCount = 7 + responseData.fps.length; 
		for (int i = 0; i < molPropCount; i++) {
			if (i > 0) {
				stmt_buf.append(",");
			}
			if (i == 1) {
                stmt_buf.append(internalStructPlaceHolder);
			} else {
				stmt_buf.append(" ?");
			}
		}
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, stmt_buf);
        stmt_buf.append(")");
        PreparedStatement ps = JavaStoredProcSession.instance()
               .prepareStatement(stmt_buf.toString());
	    try {
	    	int paramIdx = 1;
	        ps.setInt(paramIdx, cdId);
	        paramIdx++;
	        ps.setString(paramIdx, rid);
	        paramIdx++;
            // paramIdx advances only when a "?" was emitted, so with the empty_blob() path every
            // later parameter shifts down by one.
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
	        ps.setString(paramIdx, responseData.formula);
	        paramIdx++;
	        // cd_sortable_formula is always bound as SQL NULL on this path.
	        ps.setString(paramIdx, null);
	        paramIdx++;
	        // A missing mass is stored as SQL NULL rather than zero.
	        if (responseData.mass == null)
	            ps.setNull(paramIdx, java.sql.Types.FLOAT);
	        else
	            ps.setFloat(paramIdx, responseData.mass.floatValue());
	        paramIdx++;
	        ps.setInt(paramIdx, responseData.hashCode);
	        paramIdx++;
	        String flags = responseData.flags;
	    	ps.setString(paramIdx, flags);
	        paramIdx++;
	        for (int ix = 0; ix < responseData.fps.length; ix++) {
	        	ps.setInt(paramIdx, responseData.fps[ix]);
		        paramIdx++;
	        }
            // Extra column values are bound in the same order that addColumnNamesToColumnList and
            // addPlaceHoldersToValueList used, and the returned index is the next free one.
            paramIdx = setColValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
            ps.executeUpdate(); 
            // The blob can only be filled once the row exists, because it is located by cd_id.
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, cdId);
            }
	    } finally {		    	
	        JavaStoredProcSession.instance().close(null, ps);
	        ps = null; 
	    } 
	    // insertMds must run before updateMds, which selects FOR UPDATE the MD rows that insertMds
	    // has just created.
	    insertMds(idxDescriptor, cdId);
	    updateMds(idxDescriptor, null, cdId);
	    // Update type 4 is logged with the new cd_id.
	    storeUpdate(idxDescriptor, (byte) 4, cdId);
	}


    /**
     * Writes the oversized SMARTS into cd_smarts of the row with this cd_id as US-ASCII bytes; for
     * non-query indexes it does nothing.
     */
    private static void updateInternalStructBlob(JCartIndexDescriptor idxDescriptor,
             int cdId) throws UnsupportedEncodingException, Exception {
        if (idxDescriptor.isQueryIndex()) {
            JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(), "cd_smarts",
                    responseData.smilesOrSmarts.getBytes("US-ASCII"), cdId);
        }
    }

    /**
     * Same as the cd_id variant but locates the row by rowid; used by the rid-based update.
     */
    private static void updateInternalStructBlob(JCartIndexDescriptor idxDescriptor,
             String rowid) throws UnsupportedEncodingException, Exception {
        if (idxDescriptor.isQueryIndex()) {
            JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(), "cd_smarts",
                    responseData.smilesOrSmarts.getBytes("US-ASCII"), rowid);
        }
    }

    /**
	 * Throws a DuplicateStructureException if a duplicate structure is found.
	 */
	private static void perfectSearchForIdxTable(JCartIndexDescriptor idxDescriptor, String rowidToUpdate)
             throws Exception {
		// The rowid search returns null when there is no duplicate, so only a non-null result
		// raises the error.
		if (logger.isDebugEnabled()) {
			logger.debug("perfectSearchForIdxTable(...): BEGIN");
		}
		String dupRowid = perfectSearchForDuplicate(idxDescriptor, rowidToUpdate);
		if (dupRowid != null) {
			throw createDupStructExceptionRowid(dupRowid);
		} 
	}

    /**
     * Builds, but does not throw, a DuplicateStructureException whose message ends with "ROWID "
     * followed by the given rowid.
     */
    public static Exception createDupStructExceptionRowid(String firstRowid) {
       return new DuplicateStructureException(
                                MessageFormat.format(
                                    "Structure is a duplicate of structure with {0}",
                                    "ROWID " + firstRowid));
    }
    
    /**
     * Assumes a row with this cd_id exists, since the hit came from the index table; the rid of
     * the first row returned is used.
     */
    private static String getRowidForCdId(JCartIndexDescriptor idxDescriptor, int cdId) throws Exception {
    	String sql = "select rid from " + idxDescriptor.getIdxTableQName() + " where cd_id = ?"; 
        ResultSet rs = null;
		PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
        	pstmt.setInt(1, cdId);
            rs = pstmt.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }

    /**
     * Public entry for inserting into a JChem table; the error text from handleTopLevelError is
     * discarded, so when that handler returns, the caller gets null instead of an array.
     */
    public static ARRAY insertMol(
    		String molecule, 
    		String tableName, 
    		String jcptName, 
    		String dupChk,
    		String hod,
    		String options
    ) throws Exception {
    	try {
    		return insertMolUc(molecule, tableName, jcptName, 
    				dupChk, hod, options);
	    } catch (Exception e) {
	        JavaStoredProcExceptionHandler.handleTopLevelError(e);
	        return null;
	    } 
    }

    /**
     * Does the work of insertMol without the top-level error handling.
     */
    private static ARRAY insertMolUc(
    		String molecule, 
    		String tableName, 
    		String jcptName, 
    		String dupChk,
    		String hod,
    		String options
    ) throws Exception {
    	// Two modes: a molecule string beginning with SELECT, in any case, is run as a query whose
    	// single column supplies the structures, and any other string, which may hold several
    	// molecules, goes through insertMolMulti. Returns the new cd_ids as a CD_ID_ARRAY, with
    	// negated ids for duplicates that did not halt the insert.
    	if (logger.isDebugEnabled()) {
            logger.debug("insertMol: str=" + molecule + ", tableName=" + tableName + ", jcptName=" +
                                jcptName + ", dupChk=" + dupChk + ", hod=" + hod + ", options=" +
                                options);
        }
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(
                JavaStoredProcSession.instance(), tableName, jcptName);
        requestData.reset();
        requestData.structure = molecule;
        responseData.reset();
        // Checks that the table exists before checkTableVersion runs, so a wrong name gives this
        // clearer message.
        if (!JcMetaDataFunctions.getJspInstance().tableExists(idxDescriptor.getIdxTableQName())) {
            throw new IllegalArgumentException("Table '" +
                    idxDescriptor.getIdxTableQName() + "' does not exists");
        }
        JFunctions.checkTableVersion(
                JavaStoredProcSession.instance(),
                idxDescriptor.getJcptName(),
                idxDescriptor.getIdxTableQName());
        String installSchema = JavaStoredProcSession.instance().getJccOwner();
        Connection conn = JavaStoredProcSession.instance().getConnection();
    	// The array type is looked up in the install schema now, before any rows are written, so
    	// that the ARRAY can be built at the end.
    	ArrayDescriptor arraydesc = ArrayDescriptor.createDescriptor(
        		installSchema+".CD_ID_ARRAY",conn);
    	int[] cdIdArray = null;
        String [] allowedOptions = {
        		"flags",
        		"haltOnBadFormat",
        		"userDefColMap"
        		};
        CxOptions jcOptions = new CxOptions(allowedOptions, options);
        String flags = jcOptions.getStringValue("flags");
        // Bad structures halt the operation unless the options set haltOnBadFormat to false.
        boolean haltOnBadFormat = jcOptions.getBoolValue("haltOnBadFormat", true);
        String userDefColMapString = jcOptions.getStringValue("userDefColMap");
        fillInCommonRequestData(idxDescriptor, requestData);
        requestData.structure = molecule;
        requestData.haltOnBadFormat = haltOnBadFormat;
        requestData.userDefinedColMap = userDefColMapString;
        requestData.flags = flags;
        // && binds tighter than ||, so filtering is on when dupChk equals "TRUE" ignoring case or
        // when the table property duplicateFiltering is true; for example, dupChk "true" with the
        // property false still enables it.
        boolean duplicateFiltering = ((dupChk != null) && (dupChk.equalsIgnoreCase("TRUE")) ||
                    idxDescriptor.getBooleanJChemProperty("duplicateFiltering"));
        if (logger.isDebugEnabled()) {
            logger.debug("duplicateFiltering=" + duplicateFiltering);
        }
    	// Only an exact SELECT prefix after upper-casing is detected, so a string with leading
    	// spaces is treated as structure text.
    	if ((molecule != null) && (molecule.toUpperCase().startsWith("SELECT"))) {
            int ARRAY_SIZE = 4096;
            ArrayList arrayList = null;
            int [] intArray = null;
            int arrayIx = 0;
        	PreparedStatement ps = null;
        	ResultSet rset = null;
        	try {
        		ps = JavaStoredProcSession.instance().prepareStatement(molecule);
                // With duplicate filtering, rows are handled one at a time here so that each gets
                // its own duplicate search through insertSingleMol; without it,
                // insertMolPropsInBatch does the work.
                if (duplicateFiltering) {
                    rset = ps.executeQuery();
                    try {
                        ResultSetMetaData rsmd = rset.getMetaData();
                        // Rejected before any insert happens, since the loop reads only column 1
                        // as the structure.
                        if (rsmd.getColumnCount() > 1) {
                            throw new RuntimeException("The select statement defined at the first parameter" +
                            		" of the insert_mol procedure should contain only the structure column.");
                        }
                        // Ids are collected in 4096-int chunks; full chunks move into the list, so
                        // no per-row resizing is needed.
                        arrayList = new ArrayList();
                        intArray = new int[ARRAY_SIZE];
                        arrayIx = 0;
	                    while (rset.next()) {
	                        // Column 1 is read as bytes and decoded as ASCII; a NULL column value
	                        // gives a null structure.
	                        byte[] bytes = JFunctions.readBytes(rset, 1);
	                        String structure = null;
	                        if (bytes != null) {
	                        	structure = new String(bytes, "ASCII");
	                        }
	                        boolean mayBeLobSeed = JFunctions.mayBeLobSeed(structure);
	                        try {
		                        responseData.reset();
		                        if (mayBeLobSeed) {
		                        	responseData.setFpsEmpty(requestData);
		                        } else {
                                    requestData.structure = structure;
			                        responseData = getMolProps(idxDescriptor, requestData);
		                        }
	                        } catch (Exception e) {
	                        	// A StructureFormatException anywhere in the cause chain is
	                        	// skipped when haltOnBadFormat is false, and no id is recorded for
	                        	// it, so the result can be shorter than the row count; any other
	                        	// error aborts.
	                        	if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e,
	                        					StructureFormatException.class) != null) {
	                        		if (haltOnBadFormat) {
                                        throw e;
	                        		}
	                        		continue;
	                        	} else {
	                        		throw e;
	                        	}
	                        }
                            // LOB seeds carry no computed structure, so they are never put through
                            // the duplicate search.
                            int cdId = insertSingleMol(
                                    idxDescriptor, duplicateFiltering && !mayBeLobSeed, hod);
                        	// The full chunk is flushed before storing; for example, the 4097th id
                        	// moves the first 4096 into the list and lands at index 0 of a new
                        	// chunk.
                        	if (arrayIx == ARRAY_SIZE) {
                        		arrayList.add(intArray);
                                intArray = new int[ARRAY_SIZE];
                                arrayIx = 0;
                        	}
                        	intArray[arrayIx++] = cdId;
	                    }
	                } finally {
	                	// Closed and nulled here, so the outer finally later closes nulls instead
	                	// of closing these twice.
	                	JavaStoredProcSession.instance().close(rset, ps);
	                	rset = null;
	                	ps = null;
	                }
					int fullArrayCount = arrayList.size();
                    // Result length is full chunks × 4096 plus the used part of the last chunk;
                    // for example, 5000 inserted rows give 1 × 4096 + 904.
                    cdIdArray = new int
                            [fullArrayCount * ARRAY_SIZE + arrayIx];
                    for (int ix = 0; ix < fullArrayCount; ix++) {
                		int[] source = (int[]) arrayList.get(ix);
                		System.arraycopy(source, 0, cdIdArray, ix * ARRAY_SIZE, ARRAY_SIZE);
                    }
                    System.arraycopy(intArray, 0, cdIdArray, fullArrayCount * ARRAY_SIZE, arrayIx);
				} else {
	                cdIdArray = insertMolPropsInBatch(idxDescriptor, ps, flags);
				}
		    } finally {
                JavaStoredProcSession.instance().close(rset, ps);
		    }
    	} else {
    		// A single string is processed as one server request, so skipping bad structures is
    		// not possible; haltOnBadFormat=false is refused instead of ignored.
    		if (!haltOnBadFormat) {
                throw new IllegalArgumentException
                        ("Will always abort on badly formatted structures when inserted one-by-one.");
    		}
            cdIdArray = insertMolMulti(idxDescriptor, molecule, idxDescriptor.getJcptName(), 
                            duplicateFiltering, hod);
    	}
    	// Exactly one id is logged as type 4 with that id, which may be a negated duplicate id;
    	// zero ids or several ids are logged as type 5 with cd_id 0.
    	if (cdIdArray.length == 1) {
    			storeUpdate(idxDescriptor, (byte) 4, cdIdArray[0]);
    	} else {
    			storeUpdate(idxDescriptor, (byte) 5, 0);
    	}
    	ARRAY a = new ARRAY(arraydesc,conn,cdIdArray);
    	return a;
    }

    /**
     * Inserts a multi-molecule mol string.
     *
     * @return The generated CD_IDs.
     */
    public static int[] insertMolMulti(JCartIndexDescriptor idxDescriptor, String structure,
                String jcptName, boolean duplicateFiltering, String hod) throws Exception {
        // Relies on requestData having been filled by the caller. A possible LOB seed becomes a
        // single row with empty fingerprints and no duplicate search; otherwise the server splits
        // the string and returns one response per molecule.
        int[] cdIdArray = null;
        responseData.reset();
        boolean mayBeLobSeed = JFunctions.mayBeLobSeed(structure);
        if (mayBeLobSeed) {
            duplicateFiltering = false;
            responseData.setFpsEmpty(requestData);
            return new int[] { insertSingleMol(idxDescriptor, duplicateFiltering, hod) };
        }
        // One-element holder acts as the out parameter for the multi-molecule response array.
        InsertRespData[][] holder = new InsertRespData[1][];
        JCartDml.getMolProps(idxDescriptor, requestData, holder);
        InsertRespData[] resp = holder[0];
        cdIdArray = new int[resp.length];
        for (int i = 0; i < resp.length; i++) {
            // Each response becomes the current responseData in turn, because insertSingleMol
            // reads only that field.
            responseData = resp[i];
            cdIdArray[i] = insertSingleMol(idxDescriptor, duplicateFiltering, hod);
        }
        return cdIdArray;
    }


    /**
     * Inserts the current response data into the table.
     *
     * @return The new CD_ID, or the negated CD_ID of the duplicate if one was found
     *  and duplicates don't halt the insert.
     */
    public static int insertSingleMol(JCartIndexDescriptor idxDescriptor, boolean duplicateFiltering,
            String hod) throws Exception {
        // With filtering, a hit is compared against -1 only, so any found cd_id is a duplicate. A
        // hod of "TRUE", ignoring case, throws; anything else, including null, traces the message
        // and returns the negated id, so duplicate cd_id 42 gives -42.
        if (logger.isDebugEnabled()) {
            logger.debug("insertSingleMol: smiles=" + responseData.smilesOrSmarts + ", duplicateFiltering=" + duplicateFiltering + ", hod=" + hod);
        }
        if (duplicateFiltering) {
            int dupId = perfectSearchForDuplicate(idxDescriptor, -1);
            if (dupId > -1) {
                String message =
                    MessageFormat.format("Structure is a duplicate of structure with {0}",
                "cd_id " + dupId);
                if (hod != null && hod.compareToIgnoreCase("TRUE") == 0) {
                    throw new DuplicateStructureException(message);
                } else {
                  JFunctions.trace(message);
                  return -1 * dupId;
                }
            }
        }
        return insertMolIntoJCTable(idxDescriptor);
    }

    public static int getNextFreeCdId(JCartIndexDescriptor idxDescriptor)
             throws SQLException {
        // Reads nextval from the sequence named after the qualified index table with suffix _SQ,
        // so each call consumes a value whether or not a row is later inserted.
        int cdId = -1;
        StringBuffer buffer = new StringBuffer("SELECT ");
        buffer
          .append(idxDescriptor.getIdxTableQName())
          .append("_SQ.nextval FROM dual");
        String sql = buffer.toString();
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
        ResultSet rset = null;
        try {
            rset = ps.executeQuery();
            rset.next();
            return rset.getInt(1);
        } finally {
            JavaStoredProcSession.instance().close(rset, ps);
        }
    }

    public static int getCdIdFromRowid(JCartIndexDescriptor idxDescriptor, String rowid)
             throws SQLException {
        // Assumes a row with this rid exists; the statement is prepared without the session cache
        // and closed directly.
        int cdId = -1;
        ResultSet rset = null;
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatementNoCache(
                "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() + " WHERE rid = ?");
        try {
            ps.setString(1, rowid);
            rset = ps.executeQuery();
            rset.next();
            return rset.getInt(1);
        } finally {
            ps.close();
        }
    }

	public static int insertMolIntoJCTable(JCartIndexDescriptor idxDescriptor)
             throws Exception {
		// Markush path: the rid argument is the literal "Unused", and the change is logged here as
		// type 4, so callers do not log it again for Markush tables.
		if (idxDescriptor.isMarkushIndex()) {
			IndexTableDml dml = new MarkushIndexTableDml(JavaStoredProcSession.instance(),
							idxDescriptor);
			int cdId = dml.insert(responseData, "Unused");
			storeUpdate(idxDescriptor, (byte) 4, cdId);
			return cdId;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The cd_structure column type decides below whether the structure is bound, streamed or
		// loaded as a LOB after the insert.
		int cdStructColType = getCdStructColType(idxDescriptor);
		if (logger.isDebugEnabled()) {
			StringBuffer logBuffer = new StringBuffer("insertMolIntoJCTable(...): ");
			logBuffer.append("qualifTblName=");
			logBuffer.append(idxDescriptor.getIdxTableQName());
			logBuffer.append(", flags=").append(responseData);
			logger.debug(logBuffer.toString());
		}
		// A null server structure leaves these bytes null, which later selects the empty-structure
		// constant and skips any LOB loading.
		byte[] cdStructureBytes = null;
		if (responseData.structure != null) {
			cdStructureBytes = responseData.structure.getBytes("ASCII");
		}
		int cdId = getNextFreeCdId(idxDescriptor);
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
		StringBuffer colList = new StringBuffer();
		// Column order must match the VALUES list and the bind order: cd_id, cd_structure,
		// internal structure, formula, molweight, hash, flags, timestamp, fingerprints, then x
		// columns and ct columns.
		colList.append("cd_id, cd_structure, " + internalStructColName + ", ")
		  .append("cd_formula, cd_molweight, cd_hash, ")
		  .append("cd_flags, cd_timestamp");

		for (int i = 0; i < responseData.fps.length; i++) {
			colList.append(", cd_fp" + (i + 1));
		}
        addColumnNamesToColumnList(responseData.xColNamesAndValues, colList);
        addColumnNamesToColumnList(responseData.ctColNamesAndValues, colList);
		String qTableName = idxDescriptor.getIdxTableQName();
		StringBuffer sbuf = new StringBuffer("INSERT INTO ");
		sbuf.append(qTableName)
		  .append(" (")
		  .append(colList.toString())
		  .append(") ");
		// LOB columns get an empty LOB in the SQL and no bind; a null structure instead gets a "?"
		// bound to EMPTY_STRUCTURE_AS_BYTES, even when the column is a LOB.
		if (cdStructColType == java.sql.Types.CLOB && cdStructureBytes != null) {
			sbuf.append(" VALUES(?, empty_clob(), ");
		} else if (cdStructColType == java.sql.Types.BLOB && cdStructureBytes != null) {
		    sbuf.append(" VALUES(?, empty_blob(), ");
		} else {
			sbuf.append(" VALUES(?, ?, ");
		}
		sbuf.append(internalStructPlaceHolder);
		// cd_timestamp is filled by SYSDATE in the SQL, so it takes no parameter.
		sbuf.append(", ?, ?, ?, ?, SYSDATE");
		for (int i = 0; i < responseData.fps.length; i++) {
			sbuf.append(", ?");
		}
        addPlaceHoldersToValueList(responseData.xColNamesAndValues, sbuf);
        addPlaceHoldersToValueList(responseData.ctColNamesAndValues, sbuf);
		sbuf.append(")");
		ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
		try {
			int paramIdx = 1;
			ps.setInt(paramIdx, cdId);
			paramIdx++;
			if (cdStructureBytes == null) {
				ps.setBytes(paramIdx++, JccConfigConstants.EMPTY_STRUCTURE_AS_BYTES);
			} else {
				// CHAR and VARCHAR bind the string; LOB types bind nothing because their
				// placeholder is empty_clob() or empty_blob(); any other type binds bytes,
				// streamed when longer than 2000, so 2500 bytes go through setBinaryStream with
				// length 2500.
				switch (cdStructColType) {
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
						ps.setString(paramIdx++, responseData.structure);
						break;
					case java.sql.Types.BLOB:
					case java.sql.Types.CLOB:
						break;
					default:
						if (cdStructureBytes.length > 2000) {
							ByteArrayInputStream bais = new ByteArrayInputStream(cdStructureBytes);
							ps.setBinaryStream(paramIdx++, bais, cdStructureBytes.length);
						} else {
							ps.setBytes(paramIdx++, cdStructureBytes);
						}
				}
			}
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
			String cdFormula = responseData.formula;
			ps.setString(paramIdx, cdFormula);
			paramIdx++;
			if (responseData.mass == null)
	        	ps.setNull(paramIdx, java.sql.Types.FLOAT);
	        else
	        	ps.setFloat(paramIdx, responseData.mass.floatValue());
			paramIdx++;
			ps.setInt(paramIdx, responseData.hashCode);
			paramIdx++;
            ps.setString(paramIdx, responseData.flags);
			paramIdx++;
			for (int ix = 0; ix < responseData.fps.length; ix++) {
				ps.setInt(paramIdx++, responseData.fps[ix]);
			}
            // x columns are bound before ct columns, matching the order of the column and
            // placeholder lists.
            paramIdx =
                    setColValuesOnPstmt(idxDescriptor, responseData.xColNamesAndValues, ps, paramIdx);
            paramIdx =
                    setColValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
            ps.executeUpdate();
			// LOB contents are only written when the LOB was inserted empty
			if (cdStructureBytes != null) {
				switch (cdStructColType) {
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
						break;
					case java.sql.Types.BLOB:
						// The empty BLOB created by the insert is located by cd_id and filled with
						// the ASCII bytes.
						JCFunctionsBlob.loadBlobContent(qTableName, "cd_structure", cdStructureBytes, cdId);
						break;
					case java.sql.Types.CLOB:
						JCFunctionsClob.insert(qTableName, "cd_structure", 
									responseData.structure, cdId);
						break;
					default:
						break;
				}
			}
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, cdId);
            }
			// MD rows are written inside the same try, so their failures are wrapped and reported
			// like insert failures.
			insertMds(idxDescriptor, cdId);
			updateMds(idxDescriptor, null, cdId);
		} catch (Throwable tbl) {
			tbl.printStackTrace();
			if (tbl instanceof SQLException) {
			    JavaStoredProcSession.instance().invalidate(sbuf.toString());
			}
		    throw new SQLException(tbl.getMessage() + " for " + responseData.structure + " [Failed statement: `" +
                                sbuf.toString() + "`]");
		} finally {
			// Errors while closing are printed and dropped so they cannot replace an exception
			// already on its way out.
			try {
				JavaStoredProcSession.instance().close(null, ps);
			} catch (Throwable tbl) {
				tbl.printStackTrace();
			}
		}
		return cdId;
	}

    /**
     * Each entry is a [column name, string value] pair; ColumnTypeHandler binds the value
     * according to that column's type. Returns the next free parameter index, unchanged for a null
     * array.
     */
    public static int setColValuesOnPstmt(JCartIndexDescriptor idxDescriptor, String[][] xColNamesAndValues,
     PreparedStatement ps, int paramIdx) throws Exception {
        if (xColNamesAndValues != null) {
            String[][] colNamesAndValues;
		    colNamesAndValues = xColNamesAndValues;
			for (int ix = 0; ix < colNamesAndValues.length; ix++) {
				String colName = colNamesAndValues[ix][0];
				String stringValue = colNamesAndValues[ix][1];
                ColumnTypeHandler.setValue(idxDescriptor.getDbSession(), idxDescriptor.getIdxTableQName(),
                        idxDescriptor.getJcptName(), idxDescriptor.isJChemTable(), colName, stringValue,
                        ps, paramIdx++);
			}
		}
        return paramIdx;
    }

    /**
     * Appends one ", ?" per pair; the count must equal what setColValuesOnPstmt binds.
     */
    public static void addPlaceHoldersToValueList(String[][] xColNamesAndValues, StringBuffer sbuf) {
        if (xColNamesAndValues != null) {
            String[][] colNamesAndValues;
		    colNamesAndValues = xColNamesAndValues;
			for (int i = 0; i < colNamesAndValues.length; i++) {
				sbuf.append(", ?");
			}
		}
    }

    /**
     * Appends ", name" per pair in array order, the order later used for binding.
     */
    public static void addColumnNamesToColumnList(String[][] xColNamesAndValues, StringBuffer colList) {
        if (xColNamesAndValues != null) {
            String[][] colNamesAndValues;
		    colNamesAndValues = xColNamesAndValues;
			for (int ix = 0; ix < colNamesAndValues.length; ix++) {
				colList.append(", " + colNamesAndValues[ix][0]);
			}
		}
    }

	/**
	 * Creates one MD row per descriptor with an empty blob; the data is written afterwards by
	 * updateMds. Index i of mdFps is matched to entry i of getAllMdMetaData, so both arrays must
	 * share that order.
	 */
	public static void insertMds(JCartIndexDescriptor idxDescriptor, int cdId) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("insertMds(" + idxDescriptor + ", " + cdId + "): responseData.mdFps=" + responseData.mdFps);
		}
        String mdTable;
        // ALL MetaData
        MdMetaData[] mdmda = idxDescriptor.getAllMdMetaData();
        if (mdmda.length == 0) {
            return;
        }
        // Fill in null fingerprints for all metadata entries.
        if (responseData.mdFps == null) {
            responseData.mdFps = new byte[mdmda.length][];
        }
        if (logger.isDebugEnabled()) {
            logger.debug(responseData.mdFps == null ? "responseData.mdFps=null, " : 
                  "responseData.mdFps.length=" + responseData.mdFps.length);
        }
        String sql;
        PreparedStatement ps;
		for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            // The MD table name is looked up again by descriptor name in the full metadata array.
            mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getAllMdMetaData(), mdName);
			if (logger.isDebugEnabled()) {
				logger.debug("insertMds(...): mdData.length=" +
                        (mdData == null ? "[mdData is null]" : String.valueOf(mdData.length)));
			}
            sql = "INSERT INTO " + mdTable + " ( CD_ID, MD_DATA ) VALUES(?, empty_blob())";
            if (logger.isDebugEnabled()) {
                logger.debug("insertMds: sql=" + sql);
            }
            ps = JavaStoredProcSession.instance().prepareStatement(sql);
            try {
                ps.setInt(1, cdId);
                ps.execute();
            } catch (SQLException sqlException) {
                if (logger.isErrorEnabled()) {
                    logger.error("Failing statement: " + sql);
                }
                throw sqlException;
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            } 
		}
	}

    /**
     * @param idxDescriptor The descriptor of the index table
     * @param rid The ROWID of the row, or <code>null</code> to select the row by cdId
     * @param cdId The CD_ID 
     */
	public static void updateMds(JCartIndexDescriptor idxDescriptor, String rid, int cdId)
             throws Exception {
		// A null mdFps means there is nothing to write. Each non-null entry is written into its MD
		// row, which is locked with SELECT ... FOR UPDATE before JCFunctionsBlob writes the bytes
		// through the result set.
		if (logger.isDebugEnabled()) {
			logger.debug("updateMds: responseData=" + responseData);
		}
		if (responseData.mdFps == null) {
			return;
		}
        String sql;
        String mdTable;
        String cdIdSelector = null;
        // With a rowid, the cd_id comes from a subquery on the index table, so the row must still
        // be there at this point.
        if (rid == null) {
            cdIdSelector = "?";
        } else {
            cdIdSelector = "(SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() +
                    " WHERE rid = ?)";
        }
        MdMetaData[] mdmda = idxDescriptor.getAllMdMetaData();
        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            byte[] mdData = responseData.mdFps[i];
            if (mdData != null) {
                mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                        idxDescriptor.getAllMdMetaData(), mdName);
                sql = "SELECT md_data FROM " + mdTable + " WHERE cd_id = " +
                       cdIdSelector + " FOR UPDATE";
                if (logger.isDebugEnabled()) {
                    logger.debug("updateMds: sql=" + sql + ", mdData=" + mdData + ", rid=" + rid +
                                ", cdId=" + cdId);
                }
                PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
                try {
                    if (rid == null) {
                        ps.setInt(1, cdId);
                    } else {
                        ps.setString(1, rid);
                    }
                    ResultSet rs = ps.executeQuery();
                    if (!rs.next()) {
                        if (logger.isWarningEnabled()) {
                            logger.warning("SQL return nothing: " + sql);
                        }
                        // A missing MD row ends the whole method, so descriptors after it are not
                        // written either.
                        return;
                    }
                    JCFunctionsBlob.writeStructureToBlob(rs, mdData);
                } finally {
                    JavaStoredProcSession.instance().close(null, ps);
                }
            }
        }
	}
	
	/**
	 * Copies only the fingerprint settings; the structure and options are set by the callers.
	 */
	public static void fillInCommonRequestData(JCartIndexDescriptor idxDescriptor,
							InsertReqData requestData) throws Exception {
		requestData.fingerPrintProps = idxDescriptor.getFingerPrintProps();
		requestData.structuralFpColCount = idxDescriptor.getStructuralFpColCount();
	}

    /**
     * Single-molecule form: a null holder makes getMolProps return the response directly.
     */
    static InsertRespData getMolProps(JCartIndexDescriptor idxDescriptor,
                             InsertReqData reqData) throws Exception {
        return getMolProps(idxDescriptor, reqData, (InsertRespData[][]) null);
    }

	/**
	 * Computes the molecule properties on the DML server.
	 *
	 * @param multiMolHolder If not <code>null</code>, receives the responses of a
	 *  multi-molecule request in its first element and <code>null</code> is returned.
	 */
	public static InsertRespData getMolProps(JCartIndexDescriptor idxDescriptor,
            InsertReqData reqData, InsertRespData[][] multiMolHolder) throws Exception {
        // Stamps session info, table names, the JChem table flag, the validity timestamp and the
        // MD metadata onto the request on every call, so a reused request always carries the
        // current descriptor's values.
        reqData.userInfo = JavaStoredProcSession.instance().getSessionInfo();
        reqData.tableName = idxDescriptor.getIdxTableQName();
        reqData.isJChemTable = idxDescriptor.isJChemTable();
        reqData.propTableName = idxDescriptor.getJcptName();
        reqData.tableTimeStamp = idxDescriptor.getValidityTimestamp();
        reqData.mdMetaData = idxDescriptor.getAllMdMetaData();
        if (multiMolHolder == null) {
			InsertRespData respData = 
				JCartDml.getDml().createInsertData(reqData);
			if (logger.isDebugEnabled()) {
				logger.debug("reqData.structure=" + reqData.structure);
				logger.debug("respData.structure=" + respData.structure);
				logger.debug("respData.smilesOrSmarts=" + respData.smilesOrSmarts);
				logger.debug("respData.mdFps=" + respData.mdFps);
			}
			return respData;
		} else {
			// The multi-molecule response goes into the holder and null is returned, so callers
			// must read the holder.
			InsertRespData[] r = JCartDml.getDml().createMultiInsertData(reqData);

            if (logger.isDebugEnabled()) {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < r.length; i++) {
                    InsertRespData data = r[i];
                    b.append("smiles[").append(i).append("]=").append(data.smilesOrSmarts).append(";");
                    logger.debug(b.toString());
                }
            }

			multiMolHolder[0] = r;
			return null;
		}
	}

    /**
     * Runs the caller's SELECT and inserts each row's structure without duplicate search. Format
     * errors are skipped or rethrown according to requestData.haltOnBadFormat, which insertMolUc
     * has already set. Ids of inserted rows are collected in order and the array is trimmed to the
     * count.
     */
    private static int[] insertMolPropsInBatch(JCartIndexDescriptor idxDescriptor,
                                    PreparedStatement pstmt, String flags) throws Exception {
        int count = 0;
        int[] ia = new int[2];
        ResultSet rs = pstmt.executeQuery();
        int i;
        String struct;
        while (rs.next()) {
        	responseData.reset();
        	struct = JFunctions.readString(rs, 1);
        	// Possible LOB seeds are inserted with empty fingerprints and no server call.
        	if (JFunctions.mayBeLobSeed(struct)) {
        		responseData.setFpsEmpty(requestData);
        	} else {
                try {
                    requestData.structure = struct;
                    responseData = getMolProps(idxDescriptor, requestData);
                } catch (Exception e) {
                    if (JavaStoredProcExceptionHandler.getFirstCauseOfType(e,
                            StructureFormatException.class) != null) {
                        if (requestData.haltOnBadFormat) {
                            throw e;
                        }
                        continue;
                    } else {
                        throw e;
                    }
                }
        	}
            // The hod argument has no effect here, because duplicate filtering is off.
            i = insertSingleMol(idxDescriptor, false, "false");
         	ia = add(ia, count++, i);
        }
        // Trims the spare capacity; for example, 3 ids in a 4098-slot array are copied into a new
        // array of 3.
        if (ia.length != count) {
    	     int[] nia = new int[count];
    	     System.arraycopy(ia, 0, nia, 0, count);
    	     ia = nia;
        }
    	return ia;
    }

    /**
     * Grows the array by 4096 slots when it is full; starting from 2 slots, the third id triggers
     * growth to 4098.
     */
    private static int[] add(int[] ia, int count, int i) {
        if (ia.length == count) {
    	    int[] nia = new int[ia.length + 4096];
    	    System.arraycopy(ia, 0, nia, 0, count);
    	    ia = nia;
        }
    	ia[count] = i;
    	return ia;
    }

    /**
     * A WHERE 1 = 2 query returns no rows, only metadata, from which the column's display size is
     * taken; every SQLException, including error 904, yields 1000.
     */
    private static int getSmilesColLength(String qualifTblName) throws SQLException {
    	PreparedStatement pstmt = null;
    	ResultSet rs = null;
    	StringBuffer buffer = new StringBuffer("SELECT cd_smiles FROM ");
    	buffer.append(qualifTblName).append(" WHERE 1 = 2");
    	String sql = buffer.toString();
        pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
			rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			return rsmd.getColumnDisplaySize(1);
        } catch (SQLException sqlE) {
        	if (sqlE.getErrorCode() == 904) { // invalid identifier
        	    return 1000;
            }
        	return 1000;
        } finally { 
        	JavaStoredProcSession.instance().close(rs, pstmt);
        }
    }
    
    /**
     * Public entry for updating an index row; nothing happens when both values are null or equal.
     * Returns null on success or the text from handleTopLevelError.
     */
    public static String updateMolIndexTable(
    		String oldValue, String newValue, String idxSchema, String idxName,
    		String idxPartition, String tblSchema, String tblName, String colName, String rid)
    										throws Exception {
		if (oldValue == null && newValue == null) {
			return null;
		}
		if (oldValue != null && newValue != null) {
			if (oldValue.equals(newValue)) {
				return null;
			}
		}
		try {
			JCartIndexDescriptor idesc = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), 
										idxSchema, idxName, idxPartition, tblSchema, 
										tblName, colName);
			updateMolIndexTable(newValue, idesc, rid);
			return null;
		} catch (Exception exception) {
			return JavaStoredProcExceptionHandler.handleTopLevelError(exception);
		}    	
    }

    /**
	 * Note that we may enter this method with newValue == null.
	 * 
	 * @param newValue new Value of the mol column
	 * @param idxDescriptor JCartIndexDescriptor defining the index table
	 * @param rid rowid of the record to be updated
	 */
    public static void updateMolIndexTable(String newValue, JCartIndexDescriptor idxDescriptor,
             String rid) throws Exception {
		// For subtype 1, a null newValue is passed to the server as the bit string as is, unlike
		// the insert path, which builds zero fingerprints itself.
		if (idxDescriptor.isJChemTable()) {
			return;
		}
		responseData.reset();
		if (idxDescriptor.getIdxSubType() == 1) {
			fpRequestData.fpAsBitString = newValue;
			responseData = getDml().createInsertData(fpRequestData);
		} else {
			requestData.reset();
            requestData.structure = newValue;
			fillInCommonRequestData(idxDescriptor, requestData);
			if (JFunctions.mayBeLobSeed(newValue)) {
				responseData.setFpsEmpty(requestData);
			} else {
	    		responseData = getMolProps(idxDescriptor, requestData);
			}
            // The rowid of the row being updated is passed so that the row does not count as a
            // duplicate of itself.
            duplicateFilteringMaybe(idxDescriptor, rid);
		}
		if (idxDescriptor.isMarkushIndex()) {
			IndexTableDml dml = new MarkushIndexTableDml(JavaStoredProcSession.instance(),
								idxDescriptor);
			// Markush rows are updated by rowid, then logged as type 0 with the cd_id looked up
			// from that rowid.
			dml.update(responseData, rid);	
			storeUpdate(idxDescriptor, (byte) 0, 
                                    getCdIdFromRowid(idxDescriptor, rid));
			return;
		}		
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);

		StringBuffer stmt_buf = new StringBuffer();
		// SET order must match the binds: internal structure when it is "?", formula, molweight,
		// hash, flags, fingerprints, ct columns, then rid for the WHERE clause.
		stmt_buf.append("UPDATE " + idxDescriptor.getIdxTableQName() +
		             " SET " + internalStructColName + " = " + internalStructPlaceHolder + ", " +
                             "cd_formula = ?, cd_molweight = ?, ");
		stmt_buf.append("cd_hash = ?, cd_flags = ?");
		for (int i = 0; i < responseData.fps.length; i++) {
			stmt_buf.append(", cd_fp" + (i + 1) + " = ?");
		}
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, stmt_buf);
		stmt_buf.append(" WHERE rid = ?");
		PreparedStatement ps = null;
		ps = JavaStoredProcSession.instance().prepareStatement(stmt_buf.toString());
		try {
			int paramIdx = 1;
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
            ps.setString(paramIdx, responseData.formula);
			paramIdx++;
	        if (responseData.mass == null)
	        	ps.setNull(paramIdx, java.sql.Types.FLOAT);
	        else
	        	ps.setFloat(paramIdx, responseData.mass.floatValue());
			paramIdx++;
			ps.setInt(paramIdx, responseData.hashCode);
			paramIdx++;
	        String flags = responseData.flags;
	    	ps.setString(paramIdx, flags);
	        paramIdx++;
			for (int ix = 0; ix < responseData.fps.length; ix++) {
				ps.setInt(paramIdx++, responseData.fps[ix]);
			}
            paramIdx = setColValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
            // rid is always the last parameter, after the variable number of ct columns.
            ps.setString(paramIdx++, rid);
            ps.execute();
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, rid);
            }
            // MD rows are located through the rid subquery; the -1 cd_id is not used on that path.
            updateMds(idxDescriptor, rid, -1);
        } catch (Exception exc) {
        	// Traces the failing SQL and rethrows the same exception unchanged.
        	JFunctions.trace("Statement " + stmt_buf + " failed.");
        	throw exc;
        } 
		finally {
			// Close failures are dropped so they cannot hide an exception from the update.
			try {
				JavaStoredProcSession.instance().close(null, ps);
			} catch (Exception exc) {
			}
		}
        // The cd_id for the change log is read back by rowid after the update.
        int cdId = getCdIdFromRowid(idxDescriptor, rid);
		storeUpdate(idxDescriptor, (byte) 0, cdId);
	}

    /**
     * Call this method from *_mol_index_table methods when the rowid of the record
     * is already known. 
     * @param idxDescriptor Descriptor of the index
     * @param rowidToUpdate The ROWID of the modified row. May be <code>null</code>.
     */
    private static void duplicateFilteringMaybe(JCartIndexDescriptor idxDescriptor, String rowidToUpdate)
                                        throws Exception {
        // Reads the duplicateFiltering property for this index; the returned string must be
        // non-null for equalsIgnoreCase.
        boolean dupFilt = JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(
                                idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(),
                                false, "duplicateFiltering")
                                   .equalsIgnoreCase("true");

        if (dupFilt) {
            boolean exclusiveDupFilter = JcMetaDataFunctions.getJspInstance().getJChemPropertyForIndex(
                                        idxDescriptor.getJcptName(), idxDescriptor.getIdxTableQName(),
                                         false, "exclusiveDuplicateFiltering")
                                            .equalsIgnoreCase("true");
            // The exclusive mode takes the master-table row lock first, so sessions doing the same
            // wait for each other's transactions before their duplicate searches run.
            if (exclusiveDupFilter) {
                dupFilterLock(idxDescriptor);
            }
            // Throws DuplicateStructureException when another row holds the same structure.
            perfectSearchForIdxTable(idxDescriptor, rowidToUpdate);
        }
    }

    /**
     * Locks the index table's record in the master index table with SELECT ... FOR UPDATE;
     * the lock is held until the end of the transaction.
     * @param idxDescriptor Descriptor of the index
     */
    private static void dupFilterLock(JCartIndexDescriptor idxDescriptor) throws Exception {
        // The property row is named "<index schema>.<index name>.idxTable"; no rows are read,
        // because the query itself takes the lock, and closing the result set does not release it.
        String sql = "select prop_value from " +
                JcMetaDataFunctions.getJspInstance().getMasterIdxTableName(
                        idxDescriptor.getIndexSchemaName()) +
                " where prop_name = ? for update";
        String param = null;
        ResultSet rset = null;
        PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
        try {
            param = idxDescriptor.getIndexSchemaName() + "." +
                    idxDescriptor.getIndexName() + ".idxTable";
            pstmt.setString(1, param);
            rset = pstmt.executeQuery();
        } catch (SQLException sqlException) {
            // The traced text includes the bound parameter, so the failing row name can be seen.
            JFunctions.trace("Failing statement: `" + sql + "` ?1 =" + param);
            throw sqlException;
        } finally {
            JavaStoredProcSession.instance().close(rset, pstmt);
        }
    }

    /**
     * Appends ", name = ?" per pair, in the same order setColValuesOnPstmt binds.
     */
    private static void addPlaceHoldersToSetList(String[][] xColNamesAndValues, StringBuffer stmt_buf) {
		if (xColNamesAndValues != null) {
            String[][] colNamesAndValues;
		    colNamesAndValues = xColNamesAndValues;
			for (int i = 0; i < colNamesAndValues.length; i++) {
				String[] nv = (colNamesAndValues[i]);
				stmt_buf.append(", ").append(nv[0]).append(" = ?");
			}
		}
    }

    public static int updateMol(
    		String newStr, 
    		String tblName, 
    		int id,
    		String JCPName,
    		String options
    ) throws Exception {
    	// Delegates with blob set to false.
    	return updateMol(newStr, tblName, id, JCPName, options, false);
    }

    public static int updateMol(String newStr, String tableName, int id,
                    String jcpName, String options, boolean blob) throws Exception {
        // Updates the row with the given cd_id and returns 0, 1 when loading the LOB structure
        // fails, or a negated cd_id for a non-halting duplicate; Markush tables go to
        // MarkushIndexTableDml.
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                tableName, jcpName);
		JFunctions.checkTableVersion(
            JavaStoredProcSession.instance(), 
            idxDescriptor.getJcptName(), 
            idxDescriptor.getIdxTableQName().toUpperCase());
		requestData.reset();
		requestData.structure = newStr;
        fillInCommonRequestData(idxDescriptor, requestData);
        String [] allowedOptions = {
        		"flags"
        };
		CxOptions jcOptions = new CxOptions(allowedOptions, options);
		String flags = jcOptions.getStringValue("flags");
		// haltOnDuplicate is read from the options string through the same CxOptions parser.
		String hod = jcOptions.getStringValue("haltOnDuplicate");
		responseData.reset();
		if (JFunctions.mayBeLobSeed(newStr)) {
			responseData.setFpsEmpty(requestData);
		} else {
     		responseData = getMolProps(idxDescriptor, requestData);
		}
		boolean duplicateFiltering = idxDescriptor.getBooleanJChemProperty(
                                            "duplicateFiltering");
		if (duplicateFiltering) {
			// The row's own cd_id is excluded from the hits.
			int dupId = perfectSearchForDuplicate(idxDescriptor, id);
			if (dupId > -1) {
				String message =
		                    MessageFormat.format("Structure is a duplicate of structure with {0}",
		                                                    "cd_id " + dupId);
				// The defaults differ from insertSingleMol: a null hod throws here, and only a
				// non-null value other than "TRUE" traces and returns the negated id, so duplicate
				// 7 with hod "false" returns -7.
				if (hod != null && hod.compareToIgnoreCase("TRUE") != 0) {
				  JFunctions.trace(message);
				  return -1 * dupId;
				}
				throw new DuplicateStructureException(message);
			}
		}
		if (idxDescriptor.isMarkushIndex()) {
			IndexTableDml dml = new MarkushIndexTableDml(JavaStoredProcSession.instance(),
							idxDescriptor);
			dml.update(responseData, id);	
			storeUpdate(idxDescriptor, (byte) 0, id);
			return 0;
		}
        String internalStructPlaceHolder = getInternalStructPlaceHolder(idxDescriptor);
        String internalStructColName = getInternalStructColName(idxDescriptor);
		
		StringBuffer sbuf = new StringBuffer("UPDATE ");
		// SET order must match the binds: cd_timestamp by SYSDATE, internal structure,
		// cd_structure, formula, molweight, hash, flags, fingerprints, ct columns, and cd_id last
		// in the WHERE clause.
		sbuf.append(idxDescriptor.getIdxTableQName()).append(" SET cd_timestamp = SYSDATE, ")
		  .append(internalStructColName + " = " + internalStructPlaceHolder + ", ");
		int cdStructColType = getCdStructColType(idxDescriptor);
		// LOB columns are reset to an empty LOB here and filled after the update; other types take
		// a bound value.
		if (cdStructColType == java.sql.Types.CLOB) {
			sbuf.append(" cd_structure = empty_clob(), ");
		} else if (cdStructColType == java.sql.Types.BLOB) {
		    sbuf.append(" cd_structure = empty_blob(), ");
		} else {
			sbuf.append(" cd_structure = ?, ");
		}
		sbuf.append("cd_formula = ?, cd_molweight = ?, ");
		sbuf.append("cd_hash = ?, ");
		sbuf.append("cd_flags = ?"); 
		int fpCount = responseData.fps.length;
		for (int i = 0; i < fpCount; i++) {
		    sbuf.append(", cd_fp" + (i + 1) + " = ?");
		}
        addPlaceHoldersToSetList(responseData.ctColNamesAndValues, sbuf);
        sbuf.append(" WHERE cd_id = ?");
		PreparedStatement ps = null;
		ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
		try {
			int paramIdx = 1;
            if (internalStructPlaceHolder.equals("?")) {
                setInternalStructValue(idxDescriptor, ps, paramIdx);
                paramIdx++;
            }
			// The server's structure replaces the caller's string when present, so the stored
			// cd_structure is the server's form.
			String comprStructure = responseData.structure;
			if (comprStructure != null) {
			    newStr = comprStructure;
			}
			byte[] newStructBytes = newStr.getBytes("ASCII");
			// Same binding rules as the insert: string for CHAR/VARCHAR, no bind for LOBs, bytes
			// otherwise, streamed above 2000 bytes.
			switch (cdStructColType) {
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					ps.setString(paramIdx++, newStr);
					break;
				case java.sql.Types.BLOB:
				case java.sql.Types.CLOB:
					break;
				default:
					if (newStructBytes.length > 2000) {
						ByteArrayInputStream bais = new ByteArrayInputStream(newStructBytes);
				        ps.setBinaryStream(paramIdx++, bais, newStructBytes.length);
					} else {
						ps.setBytes(paramIdx++, newStructBytes);
					}
			}
            ps.setString(paramIdx, responseData.formula);
			paramIdx++;
	        if (responseData.mass == null)
	        	ps.setNull(paramIdx, java.sql.Types.FLOAT);
	        else
	        	ps.setFloat(paramIdx, responseData.mass.floatValue());
			paramIdx++;
			ps.setInt(paramIdx, responseData.hashCode);
			paramIdx++;
	        flags = responseData.flags;
	    	ps.setString(paramIdx, flags);
	        paramIdx++;
			for (int ix = 0; ix < responseData.fps.length; ix++) {
				ps.setInt(paramIdx++, responseData.fps[ix]);
			}
            paramIdx = setColValuesOnPstmt(idxDescriptor, responseData.ctColNamesAndValues, ps, paramIdx);
            ps.setInt(paramIdx++, id);
            ps.executeUpdate();
			// A false result from a LOB loader returns 1 right away, so the row keeps its new
			// properties but no update is logged.
			switch (cdStructColType) {
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					break;
				case java.sql.Types.BLOB:
					if (JCFunctionsBlob.loadBlobContent(idxDescriptor.getIdxTableQName(), "cd_structure",
							newStructBytes, id) == false) {
						return 1;
					}
					break;
				case java.sql.Types.CLOB:
					if (JCFunctionsClob.update(idxDescriptor.getIdxTableQName(), "cd_structure", 
								newStr, id) == false) {
						return 1;
					} 
					break;
				default:
					break;
			}
            if (!internalStructPlaceHolder.equals("?")) {
                updateInternalStructBlob(idxDescriptor, id);
            }
        } catch (Exception e) {
        	JFunctions.trace("Statement " + sbuf + " failed: newStr=" + newStr +
        				", tblName=" + idxDescriptor.getIdxTableQName() + ", id=" + id + 
        				", JCPName=" + idxDescriptor.getJcptName());
        	// A failing SQL statement is dropped from the session cache before the exception is
        	// rethrown.
        	if (e instanceof SQLException) {
                JavaStoredProcSession.instance().invalidate(sbuf.toString());
        	}
        	throw e;
        } finally {
            JavaStoredProcSession.instance().close(null, ps);
        }
		// Logged as type 0 with the row's cd_id.
		storeUpdate(idxDescriptor, (byte) 0, id);
    	return 0;
    }

	public static void deleteMolFromIndexTable(String idxSchema, String idxName,
    		 String idxPartition, String tblSchema, String tblName, String rid) throws Exception {
		// The descriptor is looked up without a column name. The cd_id is read first, because the
		// row is about to disappear and the change log needs it.
		JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(), 
				idxSchema, idxName, idxPartition, tblSchema, tblName, null);
		if (idxDescriptor.isJChemTable()) {
			return;
		}
		int cdId = -1;
		PreparedStatement ps = null;
		ResultSet rset = null;
		ps = JavaStoredProcSession.instance().prepareStatementNoCache(
			    "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() +
				" WHERE rid = ?");
		try {
			ps.setString(1, rid);
			rset = ps.executeQuery();
			if (!rset.next()) {
                // No exception is thrown if no record is there.
				return;
			}
            cdId = rset.getInt(1);
		} finally {
			// The statement is closed directly, since it was prepared without the session cache.
			ps.close();
		}
		// The MD rows are found through the index row, so delete them first.
		deleteMds(idxDescriptor, rid);
		ps = JavaStoredProcSession.instance().prepareStatementNoCache(
			    "DELETE FROM " + idxDescriptor.getIdxTableQName() +
				" WHERE rid = ?");
		try {
			ps.setString(1, rid);
			ps.execute();
		} finally {
			// Close failures after the delete are ignored.
			try {
				ps.close();
			} catch (Exception e) {}
		}

		// Logged as type 2 with the deleted row's cd_id.
		storeUpdate(idxDescriptor, (byte) 2, cdId);
    }

    /**
     * Deletes each MD table's row whose cd_id matches the index row with this rid, one statement
     * per descriptor.
     */
    private static void deleteMds(JCartIndexDescriptor idxDescriptor, String rid)
             throws Exception {
		if (idxDescriptor.getAllMdMetaData().length == 0) {
			return; 
        }
        String mdTable;
        String subSelect = "SELECT cd_id FROM " + idxDescriptor.getIdxTableQName() +
                    " WHERE rid = ?";
        MdMetaData[] mdmda = idxDescriptor.getAllMdMetaData();
        for (int i = 0; i < mdmda.length; i++) {
            MdMetaData mdMetaData = mdmda[i];
            String mdName = mdMetaData.name;
            mdTable = MdMetaDataSupport.getMdTableNameByMdName(
                    idxDescriptor.getAllMdMetaData(), mdName);
            String sql = "DELETE FROM " + mdTable  + " WHERE cd_id = (" + subSelect + ")";
            PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sql);
            try {
                ps.setString(1, rid);
                ps.execute();
            } finally {
                JavaStoredProcSession.instance().close(null, ps);
            }
        }
    }

    /**
     * The condition is appended verbatim after "DELETE <table> ", so the caller supplies the whole
     * clause, for example "WHERE cd_id = 5". The change is logged as type 3 with cd_id -1, since
     * the affected ids are not known.
     */
    public static int deleteMol(String tblName, String condition, String jcptName)
             throws Exception {
        JCartIndexDescriptor idxDescriptor = JCartIndexDescriptor.get(JavaStoredProcSession.instance(),
                    tblName, jcptName);
        JFunctions.checkTableVersion(
            JavaStoredProcSession.instance(), 
            idxDescriptor.getJcptName(), 
            idxDescriptor.getIdxTableQName().toUpperCase());
    	StringBuffer sbuf = new StringBuffer("DELETE " + idxDescriptor.getIdxTableQName() +
                        " " + condition);	
		PreparedStatement ps = null;
		ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
		try { 
			ps.execute();
		} catch (SQLException sqlE) {
            // The failing statement is removed from the session cache and logged before
            // rethrowing.
            JavaStoredProcSession.instance().invalidate(sbuf.toString());
			if (logger.isErrorEnabled()) {
				logger.error("Failing statement: " + sbuf.toString());
			}
			throw sqlE;
		} finally {
            JavaStoredProcSession.instance().close(null, ps);
		}
		storeUpdate(idxDescriptor, (byte) 3, -1);
		return 0;
	}

    /**
     * Every change is logged on the current session's connection.
     */
    public static void storeUpdate(JCartIndexDescriptor idxDescriptor,
                            byte updateType, int cdId) throws Exception {
        updateLogProcessor.addLog(JavaStoredProcSession.instance().getConnection(),
                                    idxDescriptor, updateType, cdId);
    }

	/**
	 * Returns <code>null</code> if the SMILES is longer than the cd_smiles column
	 * of the table, otherwise the SMILES itself.
	 */
	public static String checkSmiles(String smiles, String qTableName) throws Exception {
		// Queries the column length on every call; for example, a 1200-character SMILES against a
		// 1000-wide column returns null, and a null SMILES is returned as null.
		if (smiles != null) {
			if (smiles.length() > getSmilesColLength(qTableName)) {
				return null;
			}
		}
		return smiles;
	}

	/**
	 * Looks the server up in the RMI directory on every call and casts it to Dml.
	 */
	private static Dml getDml() throws Exception {
		return (Dml) RmiDirectory.instance().getServer("DmlServer");
	}

	/**
	 * Prints whether the element of a freshly created byte[1][] is null; Java initialises it to
	 * null, so it prints true.
	 */
	public static void main(String[] args) throws ParseException {
		byte[][] aa = new byte[1][];
		System.err.println(aa[0] == null);
	}

    /**
     * Returns 1 if the DML server accepts the structure for the index defined on the
     * given column, otherwise 0.
     */
    public static int isInsertable(String structure, String schemaName, String tableName, String columnName)
                            throws Exception {
        // A null schema defaults to the session's real user. An IllegalArgumentException is raised
        // when no index exists for the table and column; otherwise the DML server decides using
        // the index's table type.
        if (logger.isDebugEnabled()) {
            logger.debug("structure=" + structure+ ", schemaName=" + schemaName + "tableName=" + tableName);
        }
        DbSession dbSession = JavaStoredProcSession.getCurrent();
        String usedSchemaName = schemaName;
        if (usedSchemaName == null) {
            usedSchemaName = dbSession.getRealUser();
        }
        String[] idxTblQName = JcMetaDataFunctions.getJspInstance().getIdxSchemaAndName(
                                usedSchemaName, tableName, columnName, dbSession.getJccOwner());
        if (idxTblQName == null) {
            throw new IllegalArgumentException("No index defined on table.");
        }
        JCartIndexDescriptor iDesc =
                JCartIndexDescriptor.get(dbSession, idxTblQName[0], idxTblQName[1], null);
        int tableType = iDesc.getTableType();
        if (JCartDml.getDml().isInsertable(structure, tableType)) {
            return 1;
        }
        return 0;
    }

}
