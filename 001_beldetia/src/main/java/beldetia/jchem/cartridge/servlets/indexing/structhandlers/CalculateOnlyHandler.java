/*
 * Computes index row data without writing it. Each index call turns the structure into
 * UpdateHandler row data and puts it, with its rowid, on a shared blocking queue for a consumer to
 * insert. The UpdateHandler is configured once, in the constructor. Nothing is committed here, so
 * close ignores its commit flag and only closes the UpdateHandler.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalculateOnlyHandler implements StructHandler {
    private static Logger logger = Logger.getLogger(CalculateInsertHandler.class.getName());
    private IndexingInfo ii;
    private UpdateHandler uh;
    private BlockingQueue<IndexDataQueueProcessor.IndexData> rowDataQueue;

    public CalculateOnlyHandler(IndexingInfo ii, BlockingQueue<IndexDataQueueProcessor.IndexData> rowDataQueue) throws Exception {
        this.ii = ii;
        this.rowDataQueue = rowDataQueue;
        setupUpdateHandler();
    }

    private void setupUpdateHandler() throws Exception {
        ConnectionHandler ch = RmiTunnelImpl.getConnectionHandler(ii);
        try {
            int uhMode = 2;
            uh = new UpdateHandler(ch, uhMode, ii.getIndexTableQName(), "", ii.getBaseSchemaName() + "." + ii.getBaseTableName(), ii.getIndexedColumn());
            uh.setEmptyStructuresAllowed(true);
            uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
        } finally {
            ch.close();
        }
    }

    @Override
    public boolean index(String rowid, byte[] structure) throws Exception {
        try {
            UpdateHandler.RowData rd = uh.createRowData(structure);
            rowDataQueue.put(new IndexDataQueueProcessor.IndexData(rowid, rd));
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (Exception exception) {
            // Other failures are thrown when the error mode is "true"; otherwise they are logged,
            // and the row is reported as not indexed.
            handleException(exception, structure, rowid);
            return false;
        }
    }

    protected void handleException(Exception exception, byte[] structure, String rowid) throws Exception {
        String message = exception.getMessage() + ": ROWID=" + rowid + ", " + new String(structure);
        if (ii.getErrorHandlingMode().equals("true")) {
            throw new Exception(exception);
        } else if (logger.isLoggable(Level.SEVERE)) {
            logger.severe(message);
        }
    }

    @Override
    public void close(boolean commit) throws SQLException {
        uh.close();
    }
}
