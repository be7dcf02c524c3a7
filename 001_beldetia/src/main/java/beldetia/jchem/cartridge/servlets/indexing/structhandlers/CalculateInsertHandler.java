/*
 * Computes index data for one structure row at a time and writes it to the index table through an
 * UpdateHandler. The connection handler and UpdateHandler are created lazily on the first index
 * call. Each call stores the row in the rowid and structure fields; prepare then loads it into the
 * handler, and execute writes it, retrying one kind of Oracle error. With an id counter it also
 * commits every commitInterval ids, and close ends the transaction and releases everything.
 * Subclasses override prepare or reuse these steps to supply row data differently.
 */
package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.DuplicateStructureException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.impl.RmiTunnelImpl;
import beldetia.jchem.cartridge.servlets.JCartConnectionManager;
import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalculateInsertHandler implements StructHandler {
    private static Logger logger = Logger.getLogger(CalculateInsertHandler.class.getName());
    protected IndexingInfo ii;
    protected ConnectionHandler ch;
    protected UpdateHandler uh;
    /**
     * Holds the current row, set by index and read by prepare and execute.
     */
    protected String rowid;
    protected byte[] structure;
    /**
     * Commit period in ids, read from config key idx.commit.interval with a default of 1000; zero
     * or less turns periodic commits off.
     */
    protected long commitInterval;
    /**
     * When null, no ids are assigned here and no periodic commits happen.
     */
    protected AtomicInteger cdIdCounter;

    public CalculateInsertHandler(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        this.ii = ii;
        this.cdIdCounter = cdIdCounter;
        this.commitInterval = JccConfig.getInstance().getLong("idx.commit.interval", 1000);
    }

    protected void setUpUpdateHandler() throws Exception {
        try {
            ch = RmiTunnelImpl.getConnectionHandler(ii);
            // ids are given by the counter unless there is none
            int uhMode = 2;
            if (cdIdCounter == null) {
                uhMode = 1;
            }
            uh = new UpdateHandler(ch, uhMode, ii.getIndexTableQName(), "", ii.getBaseSchemaName() + "." + ii.getBaseTableName(), ii.getIndexedColumn());
            uh.setEmptyStructuresAllowed(true);
            uh.setIgnoreChemicalTermsExceptions(ii.isSkipAutoCalcCt());
            uh.setLoggingEnabled(false);
            JCartConnectionManager.setSqlTrace(ch.getConnection(), true);
        } catch (Exception e) {
            ConnectionHandler tmp = ch;
            ch = null;
            UpdateHandler tmpUh = uh;
            uh = null;
            if (tmpUh != null) {
                try {
                    tmpUh.close();
                } catch (Exception closeException) {
                    e.addSuppressed(closeException);
                }
            }
            if (tmp != null) {
                tmp.close();
            }
            throw e;
        }
    }

    @Override
    public boolean index(String rowid, byte[] structure) throws Exception {
        this.rowid = rowid;
        this.structure = structure;
        if (uh == null) {
            setUpUpdateHandler();
        }
        try {
            prepare();
        } catch (MolFormatException molFormatException) {
            // A MolFormatException from prepare skips execute, and the row's result comes from
            // handleException.
            return !handleException(rowid, structure, molFormatException, ii.getErrorHandlingMode());
        }
        try {
            execute();
            commitMayBe();
            return true;
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "error ", e);
            }
            return !handleException(rowid, structure, e, ii.getErrorHandlingMode());
        }
    }

    /**
     * With the counter at 3000 and an interval of 1000 the connection commits; at 3001 it does
     * not. The value is read after this row's increment, so if several handlers share the counter,
     * the check may see another handler's id.
     */
    protected void commitMayBe() throws SQLException {
        if (cdIdCounter == null) {
            return;
        }
        int cdId = cdIdCounter.get();
        if(logger.isLoggable(Level.FINEST)) {
            logger.finest("commitInterval=" + commitInterval + ", cdId=" + cdId);
        }
        if (commitInterval > 0 && cdId % commitInterval == 0) {
            ch.getConnection().commit();
            if(logger.isLoggable(Level.FINEST)) {
                logger.finer("Committed");
            }
        }
    }

    protected void prepare() throws Exception {
        if (cdIdCounter != null) {
            uh.setID(cdIdCounter.incrementAndGet());
        }
        uh.setROWID(rowid);
        uh.setStructure(structure);
    }

    /**
     * Mode "true" halts by throwing. A MolFormatException becomes a StructureFormatException, a
     * DuplicateStructureException is rethrown carrying the row's message, and anything else
     * becomes a plain Exception with that message. Other modes only log at SEVERE. The return
     * value is true only for "false", so index returns false under "false" and true under any
     * other non-halting mode.
     */
    protected static boolean handleException(String rowid, byte[] structure, Exception exception, String haltOnFailure) throws Exception {
        String message = "Error while processing ROWID=" + rowid + ": " + (exception.getMessage() == null ? "" : exception.getMessage()) + ", " + (structure == null ? "<null>" : new String(structure));
        if (haltOnFailure.equals("true")) {
            if (exception instanceof MolFormatException) {
                throw new StructureFormatException(exception);
            } else if (exception instanceof DuplicateStructureException) {
                throw new DuplicateStructureException(message);
            } else {
                throw new Exception(message);
            }
        } else {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(message);
            }
        }
        return haltOnFailure.equals("false");
    }

    /**
     * Oracle error 604 that wraps a missing-table error is retried up to five times with a
     * one-second pause, so execute is attempted at most six times; every other SQLException is
     * thrown at once.
     */
    protected void execute() throws SQLException, InterruptedException {
        final int maxRetries = 5;
        int retryCount = 0;
        while (true) {
            try {
                uh.execute();
                if(logger.isLoggable(Level.FINEST)) {
                    logger.finest("Structure executed: " + (structure==null?"<null>":new String(structure)));
                }
                return;
            } catch (SQLException sqlException) {
                if (sqlException.getErrorCode() != 604) {
                    throw sqlException;
                }
                // retry when a table is reported missing (ORA-00942) during a recursive SQL error
                if (sqlException.getMessage().indexOf("ORA-00942") != -1 || (sqlException.getNextException() != null && sqlException.getNextException().getErrorCode() == 942)) {
                    if (++retryCount > maxRetries) {
                        throw sqlException;
                    }
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, retryCount + "th attempt to recover with cdIdCounter=" + cdIdCounter + " after " + sqlException.getMessage(), sqlException);
                    }
                    Thread.sleep(1000);
                    continue;
                }
                throw sqlException;
            }
        }
    }

    @Override
    public void close(final boolean commit) throws SQLException {
        if (ch == null) {
            return;
        }
        try {
            uh.close();
        } finally {
            try {
                if (commit) {
                    ch.getConnection().commit();
                } else {
                    ch.getConnection().rollback();
                }
            } finally {
                try {
                    JCartConnectionManager.setSqlTrace(ch.getConnection(), false);
                } finally {
                    if (ch != null) {
                        ch.close();
                        ch = null;
                    }
                }
            }
        }
    }
}
