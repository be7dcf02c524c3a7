/*
 * Base for result sets that hand out row ids from an id array in windows. The constructors store
 * the index table name and flag, reset idArrayIdx, and call the subclass createIdArray between
 * profiling timestamps. getRowids sizes each window, asks the subclass prepareExec for its cursor,
 * then advances idArrayIdx.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.Debug;
import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class ResultSetBase implements JCCartResultSet, Debug {

    /**
     * Upper bound on ids per window, whatever the caller asks for.
     */
    public static final int NR_MAX_FETCH = 300;
    public static String oracleVersion;
    
    /**
     * Offset of the first id not yet handed out. Subclasses read the window as idArrayIdx up to
     * idArrayIdx+nextCount.
     */
    protected int idArrayIdx;
    protected boolean isJChemTable;
    protected String idxTblQName;
    
    public ResultSetBase(String idxTblQName, boolean isJChemTable, byte[] data)
            throws Exception {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        idArrayIdx = 0;
        // Runs during construction, so the subclass createIdArray executes before the subclass
        // constructor body.
        prepareIdArray(data);
    }

    public ResultSetBase(String idxTblQName, boolean isJChemTable, int[] hits)
            throws Exception {
        this.idxTblQName = idxTblQName;
        this.isJChemTable = isJChemTable;
        idArrayIdx = 0;
        prepareIdArray(hits);
    }
    
    private void prepareIdArray(byte[] data) throws Exception {
        if (JFunctions.isProfiling()) {
            JFunctions.getSearchProfile().startCdid2Rowid = System.currentTimeMillis();
        }//if
        
        // Buffers that JFunctions.isNullString accepts are replaced by an empty array, so
        // createIdArray receives zero bytes instead.
        if (JFunctions.isNullString(data)) {
            data = new byte[0];
        }//if
        createIdArray(data);
        if (JFunctions.isProfiling()) {
            JFunctions.getSearchProfile().endCdid2Rowid = System.currentTimeMillis();
        }
    }
    
    /**
     * Unlike the byte path there is no substitution here, so hits must be non-null.
     */
    private void prepareIdArray(int[] data) throws Exception {
        if (JFunctions.isProfiling()) {
            JFunctions.getSearchProfile().startCdid2Rowid = System.currentTimeMillis();
        }//if
        createIdArray(data);
        if (JFunctions.isProfiling()) {
            JFunctions.getSearchProfile().endCdid2Rowid = System.currentTimeMillis();
        }
    }
    
    protected abstract void createIdArray(byte[] data);
    
    protected abstract void createIdArray(int[] hits);
    
    public abstract ResultSet prepareExec(int nextCount) throws Exception;
    
    public abstract int getNrRemainingRowids();
    
    public ResultSet getRowids(int nrows) throws Exception {
        int rest = getNrRemainingRowids();
        // For example, nrows 1000 with 450 remaining gives 300. The next call has 150 remaining
        // and gives 150.
        int maxNextCount = Math.min(nrows, rest);
        int nextCount = Math.min(NR_MAX_FETCH, maxNextCount);
        ResultSet rs = prepareExec(nextCount);
        // Advanced only after prepareExec returns, so a failing query leaves the window to be
        // retried.
        idArrayIdx += nextCount;
        return rs;
    }
    
    protected static String getOracleVersion() throws SQLException {
        // Queried once through the session connection's metadata and cached in the static field.
        // Later calls skip the database.
        if (oracleVersion == null) {
            Connection conn = JavaStoredProcSession.instance().getConnection();
            DatabaseMetaData md = conn.getMetaData();
            oracleVersion = md.getDatabaseProductVersion();
            JFunctions.trace("Oracle major version is: " + oracleVersion);
        }
        return oracleVersion;
    }//getOracleVersion
    
}
