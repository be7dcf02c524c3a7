/*
 * Resolves the structure to compare against for one row of an indexed table. When the index table
 * holds an internal form of the structure, that form is preferred over the caller-supplied bytes.
 * The result is computed once, lazily, by getTarget. That call also sets targetFromIndex and may
 * change structureType, so both getters call getTarget first. Helper queries read single columns,
 * fingerprints, molecular descriptor data or chemical term values from the index table by row id,
 * using the session from JavaStoredProcSession.
 */
package beldetia.jchem.cartridge.oresident.nonidxscan;

import beldetia.jchem.cartridge.IndexTableStruct;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.jctable.ColumnTypeHandler;
import beldetia.jchem.cartridge.oresident.JccConfigConstants;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.structs.MdMetaDataSupport;
import beldetia.jchem.cartridge.tunnel.search.MdScreenParams;
import beldetia.jchem.cartridge.tunnel.search.ScreenParams;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleResultSet;

public class IdxBasedTarget {
    private static final JCartLogger logger = JCartLogger.getLogger(IdxBasedTarget.class);
	private JCartIndexDescriptor jccIdxDesc;
	private byte[] originalTarget;
	private String rid;
	private String rowidColName;
	/**
	 * Sentinel compared by reference, not by content. A resolved target of null is still cached
	 * and distinct from "not yet resolved".
	 */
	private byte[] target = JccConfigConstants.UNINITIALIZED_BYTEARRAY;
	private boolean targetFromIndex = true;
	private int structureType;

	public IdxBasedTarget(JCartIndexDescriptor jccIdxDesc, byte[] originalTarget, String rid) throws Exception {
		super();
		this.jccIdxDesc = jccIdxDesc;
		this.originalTarget = originalTarget;
		this.rid = rid;
		// The key column is "rowid" for JChem tables and "rid" otherwise. Every lookup below
		// filters on it.
		rowidColName = jccIdxDesc.isJChemTable() ? "rowid" : "rid";
        // Starts as the table type. getRealTarget may replace it when a structure is found in the
        // fallback column.
        structureType = getJccIdxDesc().getTableType();
	}

	public JCartIndexDescriptor getJccIdxDesc() {
		return jccIdxDesc;
	}

	public byte[] getOriginalTarget() {
		return originalTarget;
	}

	public String getRid() {
		return rid;
	}

	public byte[] getTarget() throws Exception {
		if (target == JccConfigConstants.UNINITIALIZED_BYTEARRAY) {
			target = getRealTarget();
		}
		return target;
	}

	public boolean isTargetFromIndex() throws Exception {
		// The return value is ignored; the call only forces the lazy resolution that sets the
		// flag.
		getTarget(); // just ensure that targetFromIndex is initialized
		if (logger.isDebugEnabled()) logger.debug("targetFromIndex="+targetFromIndex);
		return targetFromIndex;
	}

	private byte[] getRealTarget() throws Exception {
        int tableType = jccIdxDesc.getTableType();
        /**
         * ask JChem for the internal structure colname (cd_structure is the
         * hardcoded internal name). This is important in mixed table-mode.
         */
        String internalStructColName = getMiscColName(tableType, 0);
        // A JChem table whose indexed column is the internal structure column itself. In that case
        // the caller's bytes are already the internal form.
        boolean legacyJChem = (jccIdxDesc.isJChemTable() )&& jccIdxDesc.getColName().equals(internalStructColName); 
        if (logger.isDebugEnabled()) logger.debug("jccIdxDesc.getColName()="+jccIdxDesc.getColName()+
                ", internalStructColName="+internalStructColName);
		if (legacyJChem) {
			// With no supplied target, the structure is read from the table. The result is marked
			// as not coming from the index, and it replaces originalTarget as well.
			if (originalTarget == null) {
				byte[] struc = getColByRowid("cd_structure");
				if (struc == null) {
					target = null;
				} else {
					targetFromIndex = false;
					originalTarget = struc;
					target = struc;
				}
			} else if (originalTarget.length == 1 && originalTarget[0] == ' ') {
				// a single blank target counts as null
				target = null;
			} else {
				target = originalTarget;
			}
		} else if (originalTarget == null) {
			target = null;
		} else if (rid != null) {
            byte[] internalStruct = getColByRowid(internalStructColName);
            /* Mixtures are indexed only to the cd_mixture column of the index table;
             * if they contain only one molecule, then they are indexed as molecules
             * so no cd_mixture column is filled, and the internal struc is in cd_structure. 
             */
            if (internalStruct == null && tableType==3) {
                internalStruct = getColByRowid(getMiscColName(tableType, 1));
                if (internalStruct != null) {
                    structureType = 2;
                }
            }
			if (internalStruct == null) {
				// no internal structure found: fall back to the original target
				target = originalTarget;
				targetFromIndex = false;
			} else if (internalStruct.length == 0 || JFunctions.isSpace(internalStruct)) {
				target = null;
				targetFromIndex = false;
			} else {
				target = internalStruct;
			}
		} else {
			target = originalTarget;
			targetFromIndex = false;
		}
		return target;
	}

	private String getMiscColName(int jchemRepType, int miscColNum) {
		return IndexTableStruct.getMiscColumnDefs(jchemRepType)[miscColNum].colName;
	}

	/**
	 * Get only one column. Sql-formated query just for the column which is searched.
	 */
	public byte[] getColByRowid(String colName) throws Exception {
		byte []o;
		// Table type 4 has no column to read, so every lookup returns null, and getRealTarget
		// falls back to the supplied target.
		if(jccIdxDesc.getTableType()==4) {
			return null;
		}
		String sql = "SELECT " + colName + " FROM " +jccIdxDesc.getIdxTableQName()+ " WHERE "+this.rowidColName+" = ?";
		if (logger.isDebugEnabled()) logger.debug("getColByRowid: "+sql);
		PreparedStatement ps = null;
		ResultSet rset = null;
        ps = JavaStoredProcSession.instance().prepareStatement(sql);
		try {
		    ps.setString(1, rid);
		    rset = ps.executeQuery();
		    // The result of next() is not checked, so the row id is expected to exist.
		    rset.next();
		    o = JFunctions.readBytes(rset,1);
            if (logger.isDebugEnabled()) logger.debug("getColByRowid: returning="+o);
		} finally {
            JavaStoredProcSession.instance().close(rset, ps);
		    ps = null;
		}
		return o;
	}

	public int[] getFingerprintsFromTable() throws Exception {
		int []fpProps = getJccIdxDesc().getFingerPrintProps();
        // One int per 32 fingerprint bits, read from columns cd_fp1..cd_fpN. For example, a length
        // of 512 gives 16 columns.
        int[] fp_t = new int[fpProps[0] / 32];
        ResultSet rset = null;
		StringBuffer sbuf = new StringBuffer();
        sbuf.append("SELECT ");
        for (int i=0; i < fp_t.length; i++) {
            if (i > 0) sbuf.append(",");
            sbuf.append("cd_fp"+(i+1));
        }
        sbuf.append(" FROM ");
        sbuf.append(getJccIdxDesc().getIdxTableQName());
        sbuf.append(" WHERE " + rowidColName +" = ?");
		PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sbuf.toString());
		try {
		    ps.setString(1, rid);
		    rset = (OracleResultSet)ps.executeQuery();
		
		    rset.next();
		    for (int i=0; i < fp_t.length; i++) {
			    fp_t[i] = rset.getInt(i + 1);
		    }
		} finally {
            JavaStoredProcSession.instance().close(rset, ps);
            rset = null;
		    ps = null;
		}

        return fp_t;
	}

	public byte[] getMdFingerprintsFromTable(CxOptions cxOptions) throws Exception {
        String molDescName = cxOptions.getStringValue("descriptorName");
        String mdTableName = MdMetaDataSupport.getMdTableNameByMdName(getJccIdxDesc().getAllMdMetaData(),
				molDescName);
        String idxTblQName = getJccIdxDesc().getIdxTableQName();

        StringBuffer sqlBuffer = new StringBuffer("");
        sqlBuffer.append("SELECT ").append(mdTableName).append(".MD_DATA FROM ");
        sqlBuffer.append(idxTblQName).append(", ").append(mdTableName);
        // Joins the index table to the descriptor table on CD_ID to fetch the descriptor data of
        // this row.
        sqlBuffer.append(" WHERE ").append(idxTblQName).append(".").append(rowidColName).append("=?");
        sqlBuffer.append(" AND ").append(idxTblQName).append(".CD_ID=");
        sqlBuffer.append(mdTableName).append(".CD_ID");

        ResultSet rs = null;
        PreparedStatement ps = JavaStoredProcSession.instance().prepareStatement(sqlBuffer.toString());
        try {
            ps.setString(1, rid);
            rs = ps.executeQuery();
            // A missing row is an error here, unlike in getColByRowid.
            if (!rs.next()) {
                throw new RuntimeException("No match for " + sqlBuffer + " with " + this.rowidColName + " = " + rid);
            }
            return JFunctions.readBytes(rs,1);
        } finally {
            JavaStoredProcSession.instance().close(rs, ps);
        }
	}

	public String getChemTermValue(String chemTermColumnName) throws Exception {
		String ctValue = null;
		String sql = "SELECT "+chemTermColumnName+" FROM " +getJccIdxDesc().getIdxTableQName()+
			" WHERE "+this.rowidColName+" = ?";
		ResultSet rs = null;
		PreparedStatement pstmt = JavaStoredProcSession.instance().prepareStatement(sql);
		try {
			pstmt.setString(1, this.rid);
			rs = pstmt.executeQuery();
			if(!rs.next()) {
				throw new IllegalArgumentException("No ROWID in "+this.getJccIdxDesc().getIdxTableQName()+
						"."+rowidColName+": "+this.rid);
			}
			ctValue = ColumnTypeHandler.getValue(JavaStoredProcSession.instance(), this.getJccIdxDesc().getIdxTableQName(),
					this.getJccIdxDesc().getJcptName(), this.getJccIdxDesc().isJChemTable(), 
					chemTermColumnName, rs, 1);
			// Exactly one row must match. A second row is rejected after the value has already
			// been read.
			if(rs.next()) {
				throw new IllegalArgumentException("Too many ROWIDs in "+this.getJccIdxDesc().getIdxTableQName()+
						"."+rowidColName+": "+this.rid);
			}
		} finally {
            JavaStoredProcSession.instance().close(rs, pstmt);
		}

		return ctValue;
	}

	/**
	 * Combines the descriptor screening parameters with this row's stored descriptor data.
	 * NisMdDissimilarity uses the result.
	 */
	public ScreenParams getSceenParams(CxOptions cxOptions) throws Exception {
		MdScreenParams mdScreenParams = MdMetaDataSupport.getMdScreenParams(getJccIdxDesc(), cxOptions);
		byte[] targetMdData = getMdFingerprintsFromTable(cxOptions);
		return new ScreenParams(targetMdData, mdScreenParams);
	}

    /**
     * @return the structure type determined while resolving the target in {@link #getTarget()}.
     */
    public int getStructureType() throws Exception {
        // Forces resolution, because getRealTarget may change structureType.
        getTarget();        
        return structureType;
    }
}
