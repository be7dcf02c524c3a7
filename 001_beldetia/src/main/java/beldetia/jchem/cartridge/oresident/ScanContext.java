package beldetia.jchem.cartridge.oresident;

import beldetia.jchem.cartridge.JFunctions;
import beldetia.jchem.cartridge.dbsession.DbSession;
import beldetia.jchem.cartridge.dbsession.JavaStoredProcSession;
import beldetia.jchem.cartridge.oresident.util.CxOptions;
import beldetia.jchem.cartridge.structs.JCartIndexDescriptor;
import beldetia.jchem.cartridge.util.JCartLogger;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * Bounded store of context objects of cartridge operator scans. Stored
 * procedures invoked during the execution of a cartridge operator retrieve the
 * context by its scan id.
 */
public class ScanContext implements Serializable {
    private static final JCartLogger logger = JCartLogger
            .getLogger(ScanContext.class);

    /**
     * Java class type name for use in the PL/SQL context.
     */
    public static final String SCAN_CONTEXT_TYPE_NAME = "SCAN_CONTEXT";
    private static final String SCAN_CONTEXT_ARRAY_TYPE_NAME = "SCAN_CONTEXT_ARRAY";

    /** length of the stored scan contexts */
    public static final int MAX_SCANCTX_COUNT = 200;

    /** argument array length in the scan context */
    public static final int MAX_ARGUMENT_COUNT = 6;

    private static List scanContextList = new LinkedList();
    /**
     * Map Long->ScanContext
     */
    private static Map scannoToScanContext = new HashMap();
    
    /**
     * Temporarily stored data during a cartridge operator execution to retrieve by other stored procedures during
     * their execution. For example the result of a filter query is stored here.
     */
    public static class SoftData {
        private CxOptions cxOptions;
        private List filterQueryResults;
        
        public SoftData(String options) throws SQLException {
            cxOptions = new CxOptions(options);
            String filterQuery = cxOptions.getStringValue("filterQuery");
            if (filterQuery != null) {
                filterQueryResults = new ArrayList();
                DbSession dbSession = JavaStoredProcSession.instance();
                PreparedStatement pstmt = dbSession.prepareStatement(filterQuery);
                ResultSet rs = null;
                try {
                    rs = pstmt.executeQuery();
                    while (rs.next()) {
                        filterQueryResults.add(rs.getString(1));
                    }
                } finally {
                    dbSession.close(rs, pstmt);
                }
                cxOptions.removeOption("filterQuery");
            }
        }

        public CxOptions getCxOptions() {
            return cxOptions;
        }

        public List getFilterQueryResults() {
            return filterQueryResults;
        }
    }

    /**
     * Set of {@link ScanContext scan context} instances for which {@link #prepareForRetrievingRowids()} is called
     * and {@link #stopRetrievingRowids()} is not called yet.
     */
    private static Set openScanContexts = new HashSet();

    private JCartIndexDescriptor indexDescriptor;
    private long scanId;
    private String usrOpId;
    private java.util.Date startDate;
    private String operatorName;
    private String[] arguments = new String[MAX_ARGUMENT_COUNT];
    private String note;
    private SoftData softData;
    private PreparedStatement pstmtRetrieveRowid;

    /**
     * The data of this class in the format of Java like arguments.
     * 
     * @param arguments At most {@link #MAX_ARGUMENT_COUNT} arguments are considered.
     * @param note note for conditions not correspond to the constructor call. For example if there are more then
     *        {@link #MAX_ARGUMENT_COUNT} arguments given.
     */
    public ScanContext(JCartIndexDescriptor idxDesc, long scanId,
            String usrOpId, java.util.Date startDate, String operatorName,
            String[] arguments, String note, SoftData softData)throws SQLException {
        this.indexDescriptor = idxDesc;
        this.scanId = scanId;
        this.usrOpId = usrOpId;
        this.startDate = startDate;
        this.operatorName = operatorName;
        this.note = note;
        this.arguments = checkArguments(arguments);
        this.softData = softData;
    }

    /**
     * Checks the argument count of the given array and removes the excess if
     * necessary.
     * 
     * @return the argument array with the correct length
     */
    private String[] checkArguments(String[] arguments) {
        int excessArgs = arguments.length - MAX_ARGUMENT_COUNT;
        if (excessArgs > 0) {
            this.note = excessArgs + " argument(s) not recorded.";
        }
        String[] result = new String[Math.min(arguments.length,
                MAX_ARGUMENT_COUNT)];
        for (int ix = 0; ix < result.length; ix++) {
            result[ix] = arguments[ix];
        }
        return result;
    }

    public JCartIndexDescriptor getIndexDescriptor() {
        return indexDescriptor;
    }

    public long getScanId() {
        return scanId;
    }

    public String getUsrOpId() {
        return usrOpId;
    }

    public java.sql.Date getStartDate() {
        return new java.sql.Date(startDate.getTime());
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String[] getArguments() {
        return arguments;
    }
    
    public SoftData getSoftData() {
        return softData;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return (int) (this.scanId ^ (this.scanId >>> 32));
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof ScanContext)) {
            return false;
        }
        ScanContext other = (ScanContext) obj;
        return other.scanId == this.scanId;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "ScanContext [indexDescriptor=" + indexDescriptor + ", scanId="
                + scanId + ", usrOpId=" + usrOpId + ", startDate=" + startDate
                + ", operatorName=" + operatorName + ", arguments=..."
                + ", note=" + note + ", pstmtRetrieveRowid="
                + pstmtRetrieveRowid + "]";
    }

    /**
     * Retrieves the scan context by its scan id.
     * 
     * @return scan context instance or null if not found
     */
    public static ScanContext getScanContext(long scanno) {
        return (ScanContext) scannoToScanContext.get(new Long(scanno));
    }

    /**
     * @return attribute values of this instance as a vector the same order as
     *         given in the scan context schema.
     */
    private Object[] toPlSqlAttributes() throws Exception {
        return new Object[] { new Long(this.getScanId()),
                this.indexDescriptor.getBaseTableSchema(),
                this.indexDescriptor.getBaseTableName(),
                this.indexDescriptor.getColName(),
                this.indexDescriptor.getIndexSchemaName(),
                this.indexDescriptor.getIndexName(), this.getUsrOpId(),
                this.getStartDate(), this.getOperatorName(),
                JFunctions.convertToARRAY(this.arguments,
                        "SCAN_ARGUMENTS"), this.note };
    }

    /**
     * This method is called by a PL/SQL routine.
     * 
     * @return the scan context of the given scan id as a SCAN_CONTEXT struct, or null if not found
     */
    public static STRUCT getScanContextPlSql(long scanno) throws Exception {
        ScanContext scanContext = getScanContext(scanno);
        if (scanContext == null) {
            return null;
        }
        Object[] attribs = scanContext.toPlSqlAttributes();
        return JFunctions.createSqlStruct(SCAN_CONTEXT_TYPE_NAME, attribs);
    }
    
    public static ScanContext getCreateScanContext(JCartIndexDescriptor idxDesc, long scanId, String usrOpId,
            Date startDate, String operatorName, String query, String options, String note, boolean withSoftData)
    throws SQLException {
        ScanContext sctx = ScanContext.getScanContext(scanId);
        if (sctx == null) {
            SoftData softData = null;
            if (withSoftData) {
                softData = new SoftData(options);
            }
            ScanContext scanContext = new ScanContext(idxDesc, scanId, usrOpId, startDate, operatorName,
                    new String[] {query, options}, note, softData);
            if (scannoToScanContext.size() >= ScanContext.MAX_SCANCTX_COUNT) {
                ScanContext oldest = (ScanContext) scanContextList.remove(0);
                scannoToScanContext.remove(new Long(oldest.getScanId()));
            }
            scannoToScanContext.put(new Long(scanContext.getScanId()), scanContext);
            scanContextList.add(scanContext);
            sctx = scanContext;
        }
        return sctx;
    }

    /**
     * Prepares a statement for retrieving rowids from the index table.
     */
    private void prepareForRetrievingRowids() throws SQLException {
        if (!openScanContexts.contains(this)) {
            String idxTableQName = this.indexDescriptor.getIdxTableQName();
            String rowidColumn;
            if (this.indexDescriptor.isJChemTable()) {
                rowidColumn = "rowid";
            } else {
                rowidColumn = "rid";
            }
            String sql = "select " + rowidColumn + " from " + idxTableQName
                    + " where cd_id = ?";
            this.pstmtRetrieveRowid = this.indexDescriptor.getDbSession()
                    .prepareStatement(sql);
            openScanContexts.add(this);
        }
    }

    /**
     * Retrieves the corresponding Oracle ROWID or J_CHEM_STRUCTURE rid from the structure table
     * for the given J_CHEM_STRUCTURE cd_id.
     * 
     * @return rowid or rid value, depending on the table type
     */
    public String retrieveRowid(int cdId) throws SQLException {
        prepareForRetrievingRowids();
        this.pstmtRetrieveRowid.setInt(1, cdId);
        ResultSet rs = this.pstmtRetrieveRowid.executeQuery();
        try {
            if (!rs.next()) {
                return null;
            }
            return rs.getString(1);
        } finally {
            rs.close();
        }
    }

    /**
     * Closes the active statement for accessing the structuretable.
     */
    public void stopRetrievingRowids() throws SQLException {
        openScanContexts.remove(this);
        this.indexDescriptor.getDbSession().close(null,
                this.pstmtRetrieveRowid);
        this.pstmtRetrieveRowid = null;
    }

    /**
     * Closes all open scan contexts and removes them from the openScanContexts list;
     * this is to make sure that no statements and resultsets are left opened upon finishing the scan.
     * Errors are not propagated to the client.
     */
    public static void closeOpenScanContexts() {
        Iterator iter = openScanContexts.iterator();
        while (iter.hasNext()) {
            ScanContext scanContext = (ScanContext) iter.next();
            iter.remove();
            try {
                scanContext.stopRetrievingRowids();
            } catch (Throwable throwable) {
                logger.error(throwable);
                // continue closing other contexts
            }
        }
    }

    /**
     * @return all stored instances as a SCAN_CONTEXT array
     */
    public static ARRAY getScanContexts() throws Exception {
        try {
            List list = new ArrayList();
            Iterator iter = scanContextList.iterator();
            while (iter.hasNext()) {
                list.add(JFunctions.createSqlStruct(SCAN_CONTEXT_TYPE_NAME,
                        ((ScanContext) iter.next()).toPlSqlAttributes()));
            }
            STRUCT[] structArray = (STRUCT[]) list.toArray(new STRUCT[list
                    .size()]);
            return JFunctions.convertToARRAY(structArray,
                    SCAN_CONTEXT_ARRAY_TYPE_NAME);
        } catch (Exception e) {
            JavaStoredProcExceptionHandler.handleTopLevelError(e);
            return null;
        }
    }

    /**
     * Releases the soft data if any in the scan context.
     */
    public static void releaseSoftData(long scanId) {
        ScanContext sc = (ScanContext) scannoToScanContext.get(new Long(scanId));
        if (sc == null) {
            // not important, scan context cache can be out of sync
            return;
        }
        sc.softData = null;
        if (logger.isDebugEnabled()) {
            logger.debug("Soft data released from " + sc);
        }
    }

    public static void clear() {
        scanContextList.clear();
        scannoToScanContext.clear();
        closeOpenScanContexts();
    }
}
