/*
 * Turns an array of cd_id values into Oracle cursors of row ids, one window at a time. A
 * construction path fills the array from a byte buffer or takes a hit array directly. Then each
 * getRowids call inherited from ResultSetBase asks prepareExec for a query over the next window of
 * ids, and after that advances idArrayIdx. The query selects rid through an index hint from the
 * index table, or rowid with no hint when the index table is the base table itself. termTime is a
 * wall-clock deadline: after it passes, getNrRemainingRowids reports zero.
 */
package beldetia.jchem.cartridge.resultset;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.TableScanInfo;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;

public class CdIdResultSet extends ResultSetBase {

    private static JCartLogger logger = JCartLogger.getLogger(CdIdResultSet.class);

    /**
     * These fields have no initializers, so values set by createIdArray during the super
     * constructor call survive. The array may be longer than cdIdArrayLength when a buffer is
     * reused, and it becomes null after the last window or after cleanup.
     */
    private int[] cdIdArray;
    private int cdIdArrayLength;
    /**
     * An absolute time in milliseconds, compared with System.currentTimeMillis. It is still 0
     * while the super constructor builds the array, which does not read it.
     */
    private long termTime;
    
    // -- All constructors.
    
    public CdIdResultSet(
            String idxTblQName, boolean isJChemTable, byte[] data, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, data);
        this.termTime = termTime;
    }

    public CdIdResultSet(String idxTblQName, boolean isJChemTable,
    		int[] hits, long termTime) throws Exception {
        super(idxTblQName, isJChemTable, hits);
        this.termTime = termTime;
    }
    
    /**
     * The index table is treated as a JChem table when "baseSchema.baseTable" equals the index
     * table's qualified name, ignoring case. For example, base S.MOLS with index table s.mols
     * gives true, so the query selects rowid directly.
     */
    public static CdIdResultSet createCdIdResultSet(TableScanInfo searchInfo,
            byte[] result, long termTime) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: result size=" + result.length);
        }
        String baseTableQName = searchInfo.getBaseSchemaName() +
            "." + searchInfo.getBaseTableName();
        boolean isJChemTable = baseTableQName.equalsIgnoreCase(
            searchInfo.getIndexTableQName());
        return new CdIdResultSet(searchInfo.getIndexTableQName(),
            isJChemTable, result, termTime);
    }

    public static CdIdResultSet createCdIdResultSet(TableOpInfo tableOpInfo,
            int[] hits, long termTime) throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("createCdIdResultSet: hit count=" + hits.length);
        }
        String baseTableQName = tableOpInfo.getBaseSchemaName() +
            "." + tableOpInfo.getBaseTableName();
        boolean isJChemTable = baseTableQName.equalsIgnoreCase(
            tableOpInfo.getIndexTableQName());
        return new CdIdResultSet(tableOpInfo.getIndexTableQName(),
            isJChemTable, hits, termTime);
    }

    // --- Utils.

    protected void createIdArray_(byte[] data) throws SQLException {
        // Parses ASCII decimal ids, each ended by a comma. A preallocated buffer of 1024*1024 ints
        // is reused while it is large enough.
        cdIdArrayLength = 0;
        if (cdIdArray == null) {
            cdIdArray =  new int[1024*1024];
        }//if
        // First count integers in the data array.
        int counter = 0;
        
        // The first pass only counts commas. For example, "12,7," counts 2, so exactly two ids are
        // stored, and bytes after the last comma are never stored.
        for ( int i = 0; i < data.length; i++ ) {
            if (data[i] == 0x2c) { // 0x2c ==> comma char as delimiter
                counter++;
            }
        }
        int resultCount = counter; // Number of cd ids returned in data.

        // Check if cdIdArray need to be reallocated.
        if (cdIdArray == null || cdIdArray.length < resultCount) {
            JFunctions.trace(
                getClass().getName() + ": Allocate new buffer of " +
                    cdIdArray.length + " bytes");
            cdIdArray =  new int[resultCount];
            System.gc();
        }//if
        // Now parse data array into cdIdArray.
        cdIdArrayLength = resultCount;
        int value = 0;
        counter = 0;
        
        for ( int i = 0; i < data.length; i++ ) {
            if (data[i] == 0x2c) { // 0x2c ==> comma char as delimiter
                cdIdArray[counter++] = value;
                value = 0;
            } else {
                // Accumulates decimal digits. For "12," the value goes 1, then 1*10+2=12, and the
                // comma stores 12 and resets to 0. Bytes other than digits and commas are not
                // checked.
                value = (value*10) + (data[i] - 0x30);
            }//if
        }//for
    }//createIdArray()

    protected void createIdArray(byte[] data) {
        
        if (logger.isDebugEnabled()) {
            logger.debug("createIdArray: data.length=" + data.length);
        }
        // Each id takes 4 bytes, read by JFunctions.getFingerprintInInt at index position. Integer
        // division drops a trailing partial group, so a 14-byte buffer gives 3 ids.
        cdIdArray =  new int[data.length / 4];
        cdIdArrayLength = cdIdArray.length;
        for (int position = 0; position < cdIdArrayLength; position++) {
            cdIdArray[position] = JFunctions.getFingerprintInInt(data, position);
        }
    }
    
    protected void createIdArray(int[] hits) {
        // Keeps the caller's array itself, with no copy. A null array fails here when its length
        // is read.
        cdIdArray = hits;
        cdIdArrayLength = cdIdArray.length;
    }
    
    // --- Abstract method overrides.
    public ResultSet prepareExec(int nextCount) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: BEGIN");
        }//if
        OracleConnection oconn = (OracleConnection) JavaStoredProcSession.instance().getConnection();
        
        ResultSet rs = null;
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: setting create statement as ref cursor ON...");
        }//if
        // Statements created on this connection become ref cursors, so the returned ResultSet can
        // be handed back to the PL/SQL caller.
        oconn.setCreateStatementAsRefCursor(true);
        try {
            rs = resultSetFromStatement(oconn, nextCount);
        } finally {
            // Turn off creating statement as ref cursor.
            if (logger.isDebugEnabled()) {
                logger.debug("prepareExec: setting create statement as ref cursor ON...");
            }//if
            // Resetting in finally restores normal statements on the shared session connection
            // even when the query throws.
            oconn.setCreateStatementAsRefCursor(false);
        }

        // idArrayIdx has not been advanced yet, because getRowids adds nextCount after this
        // returns. With 500 ids, idx 300 and nextCount 200, the sum is 500, so the array is
        // dropped and later counts return 0.
        if (idArrayIdx + nextCount == cdIdArrayLength) {
            cdIdArray = null;
            System.gc();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("prepareExec: END");
        }//if
        return rs;
    }
        
    protected ResultSet resultSetFromStatement(Connection conn, int nextCount)
        throws SQLException {
        ResultSet rs;        
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: about to createStatement...");
        }//if
        String sql = createStatementString(nextCount);
        // The statement stays open because closing it would also close the ResultSet returned to
        // the caller.
        Statement statement = conn.createStatement();
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: exec' query");
        }//if
        rs = statement.executeQuery(sql);
        if (logger.isDebugEnabled()) {
            logger.debug("resultSetFromStatement: query exec'd");
        }//if
        return rs;
    }//resultSetFromStatement
    
    public String createStatementString(int count) {
        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString count=" + count);
        }//if
        String idxTblBaseName = JFunctions.oracleObjectBaseName(idxTblQName);
        String ridColName = "rid";
        String hint =  "/*+INDEX (" + idxTblQName + " " + idxTblBaseName + "_jcp) */";
        // For a JChem table the index table is the base table, so its own rowid is selected with
        // no hint. Otherwise the rid column is read through the _jcp index hint.
        if (isJChemTable) {
            ridColName = "rowid";
            hint = "";
        }//if
        StringBuffer sb = new StringBuffer(
            "select " + hint + ridColName + " from " + idxTblQName + " where cd_id in (" +
                cdIdArray[idArrayIdx + 0]);
        // The first id is written before the loop, so count must be at least 1 and
        // idArrayIdx+count must not exceed cdIdArrayLength. Every 1000 ids a new "in (" list
        // starts, joined by OR, which keeps each list within Oracle's 1000-expression limit. For
        // example, ix=999 opens the second list with the id at offset 1000.
        for (int ix = 0; ix < count - 1; ix++) {
            if ((ix + 1) % 1000 != 0) {
                sb.append(", " + cdIdArray[idArrayIdx + ix + 1]);
            } else {
                sb.append(") OR cd_id in (" + cdIdArray[idArrayIdx + ix + 1]);
            }
        }
        sb.append(")");
        if (logger.isDebugEnabled()) {
            logger.debug("createStatementString END");
        }//if
        return sb.toString();
    }
    
    Statement previousStatement;
    
    public int getNrRemainingRowids() {
        int nr = 0;
        boolean termTimePassed = System.currentTimeMillis() > termTime;
        if (logger.isDebugEnabled()) {
            logger.debug("cdIdArray=" + cdIdArray + ", termTimePassed=" + termTimePassed);
        }
        // A released array or a passed deadline both mean no more rows. previousStatement is
        // closed if one is set, and an SQLException is rethrown unchecked with its message only.
        if (cdIdArray == null || termTimePassed) {
            try {
                if (previousStatement != null) {
                    previousStatement.close();
                    previousStatement = null;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("getNrRemainingRowids: cdIdArrayLength=" + cdIdArrayLength +
                    ", idArrayIdx=" + idArrayIdx);
            }
            nr = cdIdArrayLength - idArrayIdx;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getNrRemainingRowids: returning " + nr);
        }
        return nr;
    }//getNrRemainingRowids
    
    public void cleanup() throws Exception {
        // Only drops the array, so later getNrRemainingRowids calls return 0.
        cdIdArray = null;
    }
}
