package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for asynchronous indexing operations.
 */
public abstract class JCartIndexBaseAsync extends JCartIndexBase {

    private static final Logger logger = Logger.getLogger(JCartIndexBaseAsync.class.getName());

    private int totalwork;
    private boolean ended;

    private Future<Exception> synchFuture;

    /** Calculates and return the largest possible value for {@link #getSofar()}. */
    protected abstract int calcTotalWork() throws Exception;

    /** Returns how much work is done already. Should be synchronized. */
    public abstract int getSofar();

    public abstract String getOpName();

    public JCartIndexBaseAsync( IndexingInfo ii ) throws IOException {
        super(ii);
    }

    public int getTotalWork() {
        return totalwork;
    }

    /**
     * Waits until the asynchronous execution has ended or the refresh period
     * of {@link #ii} has passed. If it has ended, disposes the task and
     * rethrows the exception of the execution, if any.
     * @return true if the execution has ended
     */
    public synchronized boolean waitForRefresh() throws Exception {
        if ( ended ) {
            dispose();
            Exception e = synchFuture.get();
            if (e != null) {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest(e.getMessage());
                throw e;
            }
            return true;
        }
        wait( ii.getRefreshPeriod() );
        return false;
    }

    @Override // JCartIndexBase
    protected void endSynch() throws Exception {
    }

    public final boolean executeAsynch() throws Exception {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Changing longop values: totalwork=" + totalwork + ".");

        boolean asynch = JccConfig.getInstance().getBoolean("beldetia.jchem.cartridge.indexingIsAynch", false);
        if (logger.isLoggable(Level.FINE))
            logger.fine("asynch=" + asynch);
        if (asynch) {
            this.totalwork = calcTotalWork();
            this.ended = false;

            synchFuture = WorkUnitManager.getInstance().submit(
                new Callable<Exception>() {
                    public Exception call() {
                        try {
                            executeSynch();
                            return null;
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.SEVERE))
                                logger.log(Level.SEVERE, e.getMessage(), e);
                            return e;
                        } finally {
                            notifyAllOnComplete();
                        }
                    }
                }
            );
            return false;
        } else {
            try {
                executeSynch();
            } finally {
                dispose();
            }
            return true;
        }
    }

    private synchronized void notifyAllOnComplete() {
        this.ended = true;
        if (logger.isLoggable(Level.FINER))
            logger.finer("about to notifyAll()...");
        notifyAll();
    }
}
