/*
 * Writes row data that was computed elsewhere into the index table, reusing
 * CalculateInsertHandler's lazy setup, id counter, commit interval and error handling. Duplicate
 * filtering follows the indexing settings, and a duplicate is reported with the rowid of the row
 * already stored.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.JCartDml;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

public class IndexDataInserter extends CalculateInsertHandler {

    public IndexDataInserter(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        super(ii, cdIdCounter);
    }

    public boolean insert(String rowid, UpdateHandler.RowData rowData) throws Exception {
        if (uh == null) {
            setUpUpdateHandler();
            uh.setDuplicateFiltering(ii.isDuplicateFiltering());
        }
        try {
            if (cdIdCounter != null) {
                // Commits before taking the next id, so the interval check sees the id of the last
                // row written.
                commitMayBe();
                uh.setID(cdIdCounter.incrementAndGet());
            }
            uh.setROWID(rowid);
            uh.setRowData(rowData);
            int cdId = uh.execute(false);
            // a negative result is the negated cd_id of the already stored duplicate
            if (cdId < 0) {
                // A result of -42 means the duplicate is the row with cd_id 42; its rid is looked
                // up and placed in the thrown exception, which the catch below then handles like
                // any other failure.
                String firstRowid = getRowidForCdId(-1 * cdId);
                throw JCartDml.createDupStructExceptionRowid(firstRowid);
            }
            return true;
        } catch (Exception exception) {
            handleException(rowid, rowData.molString, exception, ii.getErrorHandlingMode());
            return false;
        }
    }

    /**
     * Reads the rid of the first matching row only; the result set and then the statement are
     * closed even when the query fails.
     */
    private String getRowidForCdId(int cdId) throws SQLException {
        String sql = "select rid from " + ii.getIndexTableQName() + " where cd_id = " + cdId;
        ResultSet rs = null;
        Statement stmt = ch.getConnection().createStatement();
        try {
            rs = stmt.executeQuery(sql);
            rs.next();
            return rs.getString(1);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
    }
}
