/*
 * Builds and runs the INSERT and UPDATE statements that write a structure's computed index data
 * (InsertRespData) into an index table, with subclasses supplying the leading column definitions.
 * Both paths build a column list and a parallel value list, in which each column gets either a "?"
 * placeholder or an SQL expression such as empty_blob() or SYSDATE. They then bind parameters in
 * the same column order, execute, and afterwards write large structure content into the
 * cd_structure LOB by cd_id. Building the SQL must come first because it records the cd_structure
 * column type that binding and LOB loading read.
 */
package beldetia.jchem.cartridge.oresident.dml;

import beldetia.jchem.cartridge.ColumnDescriptor;
import beldetia.jchem.cartridge.JCFunctionsBlob;
import beldetia.jchem.cartridge.JCFunctionsClob;
import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.InsertRespData;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IndexTableDmlBase implements IndexTableDml {
    private static final JCartLogger logger = JCartLogger
            .getLogger(IndexTableDmlBase.class.getName());

    protected DbSession dbSession;
    protected JCartIndexDescriptor idxDescriptor;

    /**
     * Type of the cd_structure column, set by addSqlValueForCdStructure while the SQL is built and
     * read later when binding and loading the LOB; only assigned for JChem tables.
     */
    private int cdStructColType;
    /**
     * cd_id from the latest insert; each call overwrites it.
     */
    private int cdId;

    public IndexTableDmlBase(DbSession dbSession,
            JCartIndexDescriptor idxDescriptor) {
        this.dbSession = dbSession;
        this.idxDescriptor = idxDescriptor;
    }

    /**
     * Allocates a new cd_id, inserts the row with LOB columns initialised empty, then fills the
     * cd_structure LOB and registers the row through insertMds and updateMds.
     */
    public int insert(InsertRespData responseData, String rowid)
            throws Exception {
        this.cdId = JCartDml.getNextFreeCdId(this.idxDescriptor);
        String sql = getInsertSql(responseData);
        PreparedStatement pstmt = this.dbSession.prepareStatement(sql);
        try {
            int colIdx = setParameters(responseData, pstmt);
            setInsertParameters(rowid, this.cdId, pstmt, colIdx);
            pstmt.execute();
        } finally {
            this.dbSession.close(null, pstmt);
        }
        // Runs after the insert because the LOB content is written into a row that must already
        // exist.
        loadCdStructureLob(responseData, this.cdId);
        JCartDml.insertMds(this.idxDescriptor, cdId);
        JCartDml.updateMds(this.idxDescriptor, null, this.cdId);
        return cdId;
    }

    protected String getInsertSql(InsertRespData responseData)
            throws Exception {
        List colList = getInsertSqlColumnList(responseData);
        List valueList = getSqlValueList(responseData, colList);
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("INSERT INTO ")
                .append(this.idxDescriptor.getIdxTableQName()).append(" (")
                .append(toCsv(colList)).append(") VALUES(")
                .append(toCsv(valueList)).append(")");
        String sql = sqlBuffer.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("INSERT SQL is " + sql);
        }
        return sql;
    }

    /**
     * @return list of index columns that are inserted to during insertion
     */
    private List getInsertSqlColumnList(InsertRespData responseData) {
        // cd_id and, for non-JChem tables, rid come last; setInsertParameters binds them in this
        // same order after setParameters.
        List colList = getSqlColumnList(responseData);
        colList.add("cd_id");
        if (!this.idxDescriptor.isJChemTable()) {
            colList.add("rid");
        }
        return colList;
    }

    /**
     * Returns the list of index columns, either Oracle or JChem structure column type, that are inserted to during insertion
     * or updated.
     */
    protected List getSqlColumnList(InsertRespData responseData) {
        // Column order fixes placeholder order: misc columns, cd_fp1..cd_fpN, ct columns, then for
        // JChem tables cd_structure and the x columns. setParameters binds in exactly this order.
        List colList = new ArrayList();
        ColumnDescriptor[] colDefs = getMiscColDefs();
        for (int ix = 0; ix < colDefs.length; ix++) {
            colList.add(colDefs[ix].colName);
        }
        // One column per fingerprint int, numbered from 1; with 16 values the columns are cd_fp1
        // to cd_fp16.
        for (int i = 0; i < responseData.fps.length; i++) {
            colList.add("cd_fp" + (i + 1));
        }

        addToInsertSqlColumnList(responseData.ctColNamesAndValues, colList);

        if (this.idxDescriptor.isJChemTable()) {
            colList.add("cd_structure");
            addToInsertSqlColumnList(responseData.xColNamesAndValues, colList);
        }
        return colList;
    }

	/**
	 * Returns the list of SQL values (placeholders or SQL expressions) matching the given column list.
	 */
    protected List getSqlValueList(InsertRespData responseData, List sqlColumnList)
            throws Exception {
        List valueList = new ArrayList();
        ColumnDescriptor[] colDefs = getMiscColDefs();
        // Only "?" positions take a bind parameter; columns given empty_blob(), empty_clob() or
        // SYSDATE consume none, which is why LOB-typed cd_structure is not bound.
        for (int i = 0; i < sqlColumnList.size(); i++) {
        	// The BLOB check covers only the misc columns, which occupy the first colDefs.length
        	// positions.
        	if (i < colDefs.length && colDefs[i].colType
                    == Types.BLOB) {
                valueList.add("empty_blob()");
            } else if (((String) sqlColumnList.get(i)).equalsIgnoreCase("cd_timestamp")               ) {
                valueList.add("SYSDATE");
            } else if (((String) sqlColumnList.get(i)).equalsIgnoreCase("cd_structure")) {
                addSqlValueForCdStructure(responseData, valueList);
            } else {
                valueList.add("?");
            }
        }
        return valueList;
    }
    
    /**
     * Adds SQL value of cd_structure to valueList.
     */
    private void addSqlValueForCdStructure(InsertRespData responseData, List valueList)
            throws Exception {
        // Records the column type as a side effect that setSqlValueForCdStructure and
        // loadCdStructureLob depend on.
        this.cdStructColType = JCartDml.getCdStructColType(this.idxDescriptor);
        // A null structure always gets "?" so that the empty-structure bytes can be bound instead
        // of an empty LOB.
        if (this.cdStructColType == Types.CLOB
                && responseData.structure != null) {
            valueList.add("empty_clob()");
        } else if (this.cdStructColType == Types.BLOB
                && responseData.structure != null) {
            valueList.add("empty_blob()");
        } else {
            valueList.add("?");
        }
    }
    
    /**
     * Sets the insert parameters on the given PreparedStatement
     */
    private void setInsertParameters(String rowid, int cdId, PreparedStatement pstmt, int colIdx) throws SQLException {
        pstmt.setInt(colIdx++, cdId);
        if (!this.idxDescriptor.isJChemTable()) {
            pstmt.setString(colIdx++, rowid);
        }
    }
    
    protected abstract ColumnDescriptor[] getMiscColDefs();

	/**
	 * Binds the parameters shared by insert and update from index 1 and returns the next free
	 * index. The seven leading misc values are bound by position (the third always null, the
	 * seventh always 0), so the misc placeholders must line up with them. Example: with 16
	 * fingerprints the misc values take 1 to 7, the fingerprints 8 to 23, and the ct columns start
	 * at 24.
	 */
	protected int setParameters(
            InsertRespData responseData, PreparedStatement ps)
            throws Exception {
        int colIdx = 1;
        ps.setString(colIdx, responseData.smilesOrSmarts);
        colIdx++;
        ps.setString(colIdx, responseData.formula);
        colIdx++;
        ps.setString(colIdx, null);
        colIdx++;
        if (responseData.mass == null) {
            ps.setNull(colIdx, Types.FLOAT);
        } else {
            ps.setFloat(colIdx, responseData.mass.floatValue());
        }
        colIdx++;
        ps.setInt(colIdx, responseData.hashCode);
        colIdx++;
        String flags = responseData.flags;
        ps.setString(colIdx, flags);
        colIdx++;
        ps.setInt(colIdx, 0);
        colIdx++;

        for (int ix = 0; ix < responseData.fps.length; ix++) {
            ps.setInt(colIdx, responseData.fps[ix]);
            colIdx++;
        }

        colIdx = JCartDml.setColValuesOnPstmt(this.idxDescriptor,
                responseData.ctColNamesAndValues, ps, colIdx);
        colIdx = setSqlValueForCdStructure(responseData, ps, colIdx);
        colIdx = JCartDml.setColValuesOnPstmt(this.idxDescriptor,
                responseData.xColNamesAndValues, ps, colIdx);
        return colIdx;
    }
    
    /**
     * Sets the string value for cd_structure in the prepared statement and
     * increases the column index by a number of substitutions made in it.
     */
    private int setSqlValueForCdStructure(InsertRespData responseData,
            PreparedStatement pstmt, int colIdx) throws SQLException,
            UnsupportedEncodingException {
        if (this.idxDescriptor.isJChemTable()) {
            // A null structure is stored as the empty-structure bytes and a CHAR or VARCHAR column
            // takes the text directly; for CLOB or BLOB the SQL already holds an empty LOB, so
            // nothing is bound and the index does not advance.
            if (responseData.structure == null) {
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("setSqlValueForCdStructure: setting empty structure for "
                                    + colIdx + " column");
                }
                pstmt.setBytes(colIdx++,
                        JccConfigConstants.EMPTY_STRUCTURE_AS_BYTES);
            } else if (cdStructColType == Types.CHAR
                    || cdStructColType == Types.VARCHAR) {
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("setSqlValueForCdStructure: setting string for "
                                    + colIdx + " column");
                }
                pstmt.setString(colIdx++, responseData.structure);
            }
        }
        return colIdx;
    }

    public static String toCsv(List stringList) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iter = stringList.iterator(); iter.hasNext();) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(iter.next());
        }
        return buffer.toString();
    }

    /**
     * Adds values from returned column definitions to list colList.
     */
    protected void addToInsertSqlColumnList(String[][] ctColNamesAndValues,
            List colList) {
        if (ctColNamesAndValues != null) {
            for (int ix = 0; ix < ctColNamesAndValues.length; ix++) {
                // Only the column name, the first element of each pair, is used; values are bound
                // by JCartDml.setColValuesOnPstmt. A null array adds nothing.
                colList.add(ctColNamesAndValues[ix][0]);
            }
        }
    }

    /**
     * Only JChem tables with a non-null structure and a BLOB or CLOB column are handled here; CHAR
     * and VARCHAR were bound directly. BLOB content is written as the ASCII bytes of the structure
     * string.
     */
    private void loadCdStructureLob(InsertRespData responseData, int cdId)
            throws Exception {
        if (!this.idxDescriptor.isJChemTable()) {
            return;
        }
        if (responseData.structure == null) {
            return;
        }
        switch (cdStructColType) {
        case Types.BLOB:
            JCFunctionsBlob.loadBlobContent(this.idxDescriptor.getIdxTableQName(),
                    "cd_structure", responseData.structure.getBytes("ASCII"), cdId);
            break;
        case Types.CLOB:
            JCFunctionsClob.insert(this.idxDescriptor.getIdxTableQName(),
                    "cd_structure", responseData.structure, cdId);
            break;
        }
    }

    /**
     * Update using rowid
     */
    public void update(InsertRespData responseData, String rowid) throws Exception {
    	// Resolves the row's cd_id from the rowid so the shared update has both keys.
    	this.update(responseData, rowid, JCartDml.getCdIdFromRowid(this.idxDescriptor, rowid));
    }

    /**
     * Update using cd_id
     */
    public void update(InsertRespData responseData, int cdId) throws Exception {
    	this.update(responseData, null, cdId);
    }

    /**
     * Updates the index row identified by cd_id for JChem tables, by rowid otherwise.
     */
    protected void update(InsertRespData responseData, String rowid, int cdId) throws Exception {
        // Same order as insert: SQL first so cdStructColType is set, then bindings with the WHERE
        // key last, then the LOB load. Only updateMds follows, not insertMds.
        String sql = getUpdateSql(responseData, rowid, cdId);
        PreparedStatement pstmt = dbSession.prepareStatement(sql);
        try {
            int colIdx = this.setParameters(responseData, pstmt);
            this.setUpdateParameters(responseData, rowid, cdId, pstmt, colIdx);
            pstmt.execute();
        } finally {
            dbSession.close(null, pstmt);
        }
        this.loadCdStructureLob(responseData, cdId);
        JCartDml.updateMds(this.idxDescriptor, null, cdId);
    }

	/**
	 * Uses the same column and value lists as the insert, so LOB columns are reset to empty here
	 * and refilled by loadCdStructureLob.
	 */
	private String getUpdateSql(InsertRespData responseData, String rowid, int cdId) throws Exception {
		List colList = this.getSqlColumnList(responseData);
		List valueList = this.getSqlValueList(responseData, colList);
		StringBuffer sqlBuffer = new StringBuffer("UPDATE " + this.idxDescriptor.getIdxTableQName() + " SET ");

		for (int ix = 0; ix < colList.size(); ix++) {
			if (ix > 0)
				sqlBuffer.append(", ");
			sqlBuffer.append(colList.get(ix)).append(" = ").append(valueList.get(ix));
		}
		sqlBuffer.append(" WHERE ");
		if (idxDescriptor.isJChemTable())
			sqlBuffer.append("cd_id = ?");
		else
			sqlBuffer.append("rid = ?");                                       
		String sql = sqlBuffer.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("UPDATE SQL is " + sql);
		}
		return sql;
	}
	
	private int setUpdateParameters(InsertRespData responseData, String rowid, int cdId, PreparedStatement pstmt, int colIdx) throws SQLException {
		if (idxDescriptor.isJChemTable())
			pstmt.setInt(colIdx++, cdId);
		else
			pstmt.setString(colIdx++, rowid);
		return colIdx;
	}
}
