package beldetia.jchem.cartridge.servlets.indexing.structhandlers;

import beldetia.jchem.cartridge.tunnel.index.IndexingInfo;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.UpdateHandler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Component to process the {@link IndexData}s inserted into the {@link #getIndexDataQueue()}.
 *  To close the queue and stop the processor, you need to put the {@link #POISON}
 * into it, or simply call {@link #closeQueue()}.
 * Actual inserting of the data is done by an {@link IndexDataInserter}.</p>
 *
 * @see beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexDataQueueProcessor.IndexData
 */
public class IndexDataQueueProcessor implements Callable<Integer> {

    public static class IndexData {
        String rowid;
        UpdateHandler.RowData rowData;

        public IndexData(String rowid, UpdateHandler.RowData rowData) {
            this.rowid = rowid;
            this.rowData = rowData;
        }
    }



    private static final Logger logger = Logger.getLogger(IndexDataQueueProcessor.class.getName());

    /**
     * The loop in call() stops only on this exact instance, compared by identity; another
     * IndexData holding two nulls is treated as data.
     */
    public static final IndexData POISON = new IndexData(null, null);

    private BlockingQueue<IndexData> indexDataQueue;
    private IndexDataInserter indexDataInserter;
    private int deferredErrorCount;


    /**
     * Creates the queue and the {@link IndexDataInserter} if duplicate filtering is enabled
     * or there is only one insert session.
     */
    public IndexDataQueueProcessor(IndexingInfo ii, AtomicInteger cdIdCounter) throws Exception {
        // Otherwise the queue and inserter stay null, getIndexDataQueue() returns null and
        // closeQueue() does nothing.
        if (ii.isDuplicateFiltering() || ii.getInsertSessionCount() == 1) {
            int indexQueueCapacity = JccConfig.getInstance().getIndexQueueCapacity();
            // Bounded, so producers block on put() once the queue holds the configured capacity,
            // until call() drains it.
            indexDataQueue = new ArrayBlockingQueue<>(indexQueueCapacity);
            indexDataInserter = new IndexDataInserter(ii, cdIdCounter);
        }
    }


    /**
     * Puts the {@link #POISON} into the queue, so it must be called when there are no more items to insert.
     */
    public void closeQueue() {
        if (indexDataQueue != null) {
            boolean interrupted = false;
            // Retries after interruption, because a lost poison would leave call() blocked in
            // take() forever.
            while (true) {
                try {
                    indexDataQueue.put(POISON);
                    break;
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
            // restore the interrupt status only after the poison has been delivered
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }


    @Override
    public Integer call() throws Exception {
        boolean commit = false;
        try {
            long insertCount = 0l;
            for (IndexData rqDataUnit = indexDataQueue.take(); rqDataUnit != POISON; rqDataUnit = indexDataQueue.take()) {
                if (!indexDataInserter.insert(rqDataUnit.rowid, rqDataUnit.rowData)) {
                    deferredErrorCount++;
                } else if (insertCount++ % 10000l == 0 && logger.isLoggable(Level.FINEST)) {
                    logger.finest("insertCount=" + insertCount  + ", queue size=" + indexDataQueue.size());
                }
            }
            // A single failed insert means close() receives false for the whole run.
            if (deferredErrorCount == 0) {
                commit = true;
            }
            return new Integer(deferredErrorCount);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        } finally {
            // Runs on every exit path; after an exception commit is still false.
            indexDataInserter.close(commit);
        }
    }

    /**
     * Returns the queue, into which we must put the {@link UpdateHandler.RowData}s to be inserted.
     */
    public BlockingQueue<IndexData> getIndexDataQueue() {
        return indexDataQueue;
    }

}
