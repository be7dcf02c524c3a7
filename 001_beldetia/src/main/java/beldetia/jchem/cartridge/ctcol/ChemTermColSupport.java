/*
 * Reads the chemical-term column properties of a chemical index from its property table (the table
 * named by jcptName). The static entry points build an instance over the JavaStoredProcSession
 * singleton and resolve the index, either directly or from a table column. They then select the
 * rows whose prop_name starts with the prefix from CTColumnPropUtil. Each value comes from
 * prop_value or, when that is null, from the prop_value_ext bytes decoded as US-ASCII.
 * getAutoCalcCts collects every such value, while getChemTermColumn returns the column part of the
 * first property whose value equals an expression.
 */
package beldetia.jchem.cartridge.ctcol;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.JcMetaDataFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.util.JCartLogger;
import beldetia.jchem.db.CTColumnPropUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.sql.ARRAY;

public class ChemTermColSupport {
	
	private static final JCartLogger logger = JCartLogger.getLogger(ChemTermColSupport.class);

	private DbSession dbSession;
	
	private static ChemTermColSupport createInstance() {
		return new ChemTermColSupport(JavaStoredProcSession.instance());
	}
	
	public ChemTermColSupport(DbSession dbSession) {
		this.dbSession = dbSession;
	}	
		
	public static ARRAY getAutoCalcCtsARR(String idxSchema, String idxName, 
			String idxPartition) throws Exception {
		ChemTermColSupport support = createInstance();
		String[] autoCalcCts = support.getAutoCalcCts(idxSchema, idxName, idxPartition);
		return JFunctions.convertToARRAY(autoCalcCts, "CHAR_ARRAY");
	}

	public static ARRAY getAutoCalcCtsByColARR(String tableSchema, String tableName,
						String colName) throws Exception {
		ChemTermColSupport support = createInstance();
		// The owner schema is needed so the metadata lookup can map the table column to its
		// index's schema (element 0) and name (element 1).
		String installSchema = support.dbSession.getJccOwner();
		String[] idxSchemaAndName = JcMetaDataFunctions.getJspInstance()
					.getIdxSchemaAndName(tableSchema, tableName, colName, installSchema);
		// A null partition makes the descriptor lookup address the whole index.
		String[] autoCalcCts = support.getAutoCalcCts(idxSchemaAndName[0],
								idxSchemaAndName[1], null);
		return JFunctions.convertToARRAY(autoCalcCts, "CHAR_ARRAY");
	}

	public String[] getAutoCalcCts(String idxSchema, String idxName,
			String idxPartition) throws Exception {
    	JCartIndexDescriptor idesc = JCartIndexDescriptor.get(
    		JavaStoredProcSession.instance(), idxSchema, idxName, idxPartition);
    	// The descriptor's JChem-table flag is negated here, so the prefix helper receives the
    	// inverted flag, just as getChemTermColumn negates its own flag.
    	return getAutoCalcCts(idesc.getJcptName(),
    						idesc.getIdxTableQName(),
    						!idesc.isJChemTable());
	}
	
	public String[] getAutoCalcCts(String jcptName, String idxTableQName,
			boolean isJChemTable) throws Exception {
		String ctcolpfx =
			CTColumnPropUtil.getChemTermColumnPropNamePfx(idxTableQName, isJChemTable);  
		String sql = "SELECT prop_name, prop_value, prop_value_ext"
					+ " FROM " + jcptName
					+ " WHERE prop_name LIKE ?";
		ArrayList alist = new ArrayList();
		ResultSet rs = null;
		// The statement comes from the session and goes back through dbSession.close, so a caching
		// JavaStoredProcSession keeps it open for reuse.
		PreparedStatement pstmt = dbSession.prepareStatement(sql);
		try {
			// The trailing % matches every property whose name starts with the index's prefix.
			pstmt.setString(1, ctcolpfx + "%");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String propValue = rs.getString(2);
				if (propValue == null) {
					byte[] barray = JFunctions.readBytes(rs, 3);
					if (barray == null && logger.isWarningEnabled()) {
						logger.warning("Both prop_value and prop_value_ext are null");
					}
					propValue = new String(barray, "US-ASCII");
				}
				alist.add(propValue);
			}
		} finally {
			dbSession.close(rs, pstmt);
		}
		// The query has no ORDER BY, so the array holds the values in whatever order the database
		// returns them; no matching rows give an empty array.
		String[] autoCalcCts = new String[alist.size()];
		alist.toArray(autoCalcCts);
		return autoCalcCts;
	}

	public String getChemTermColumn(EvalChemTermInfo evalInfo) throws Exception {
		return getChemTermColumn(evalInfo.getJcpropTableName(),
					evalInfo.getIndexTableQName(),
					evalInfo.isJchemTable(), evalInfo.getEvalOptions());
	}

	public String getChemTermColumn(String jcptName, String tableName,
			boolean jchemTable, String expression) throws Exception {
		// The name is upper-cased before the prefix is built, whereas getAutoCalcCts passes the
		// descriptor's name unchanged.
		tableName = tableName.toUpperCase();
		String ctcolpfx = 			
			CTColumnPropUtil.getChemTermColumnPropNamePfx(tableName, !jchemTable);
		String sql = "SELECT prop_name, prop_value, prop_value_ext"
					+ " FROM " + jcptName
					+ " WHERE prop_name LIKE ?";
		ResultSet rs = null;
		PreparedStatement pstmt = dbSession.prepareStatement(sql);
		try {
			pstmt.setString(1, ctcolpfx + "%");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String ctColPropName = rs.getString(1);
				String propValue = rs.getString(2);
				if (propValue == null) {
					byte[] barray = JFunctions.readBytes(rs, 3);
					if (barray == null && logger.isWarningEnabled()) {
						logger.warning("Both prop_value and prop_value_ext are null");
					}
					propValue = new String(barray, "US-ASCII");
				}
				// Only an exact, case-sensitive match on the stored value selects the column.
				if (propValue.equals(expression)) {
					int lastDotPos = ctColPropName.lastIndexOf('.');
					// The column name is whatever follows the last dot, e.g. "a.b.COL1" yields
					// "COL1"; with no dot, -1 + 1 = 0 returns the whole name.
					return ctColPropName.substring(lastDotPos + 1);
				}
			}		
			// null means no property value equals the expression; the finally block closes the
			// statement on both return paths.
			return null;
		} finally {
			dbSession.close(rs, pstmt);
		}
	}
	
}
