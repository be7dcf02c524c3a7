/*
 * Runs one source-data query and feeds its open result set to a pool of indexing workers,
 * optionally alongside a queue-processing task that consumes what they produce. Subclasses supply
 * a struct handler per worker through createStructIndexer. build wires a worker factory and a
 * controller that sums worker results, then submits both tasks to the shared WorkUnitManager
 * through one completion service. Whichever task finishes first decides shutdown: the workers are
 * cancelled if the processor ended first, otherwise the queue is closed. A positive summed result
 * is raised as an exception, and indexCounter is shared by every worker.
 */
package beldetia.jchem.cartridge.servlets.indexing.operations;

import beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexDataQueueProcessor;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.IndexingWorker;
import beldetia.jchem.cartridge.servlets.indexing.structhandlers.StructHandler;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.util.Timeout;
import beldetia.util.concurrent.worker.Worker;
import beldetia.util.concurrent.worker.WorkerController;
import beldetia.util.concurrent.worker.WorkerFactory;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ConcurrentIndexBuilder {
    private static final Logger logger = Logger.getLogger(ConcurrentIndexBuilder.class.getName());

    private String userName;
    private int threadCount;
    /**
     * Shared by every IndexingWorker created in build, and protected so subclasses can read the
     * running count.
     */
    protected AtomicLong indexCounter = new AtomicLong();

    public ConcurrentIndexBuilder(String userName, int threadCount) {
        this.userName = userName;
        this.threadCount = threadCount;
    }

    protected void build(ConnectionHandler ch, String getSourceDataSql, final IndexDataQueueProcessor indexDataQueueProcessor) throws Exception {
        // - get fetched resultset of source table data.
        ResultSet sourceDataSet = null;
        PreparedStatement ps = ch.getConnection().prepareStatement(getSourceDataSql);
        try {
            parametrizeSql(ps);
            sourceDataSet = ps.executeQuery();
            // The anonymous factory needs a final copy, so every worker reads from this one
            // ResultSet object.
            final ResultSet finalSourceDataSet = sourceDataSet;
            // - define the worker factory
            WorkerFactory<Integer> workerFactory = new WorkerFactory<Integer>() {
                public Worker<Integer> createWorker() throws Exception {
                    return new IndexingWorker(createStructIndexer(), finalSourceDataSet, indexCounter);
                }
            };
            // - create the worker controller
            if (threadCount == 0) {
                // A zero count means the configured threads-per-call value is used; the field is
                // overwritten, so later build calls on this instance reuse it.
                threadCount = JccConfig.getInstance().getIndexingThreadsPerCall();
            }
            WorkerController<Integer, Integer> workerController = new WorkerController<Integer, Integer>(threadCount, workerFactory, new Timeout(60 * 1000L)) {
                @Override
                protected Integer processWorkerResult(Integer workerResult, Integer workerControllerResult) {
                    if (workerControllerResult == null) {
                        return new Integer(workerResult);
                    } else {
                        return new Integer(workerResult + workerControllerResult);
                    }
                }
            };
            // - submit worker controller as callable to WorkUnitManager
            ExecutorCompletionService<Integer> ecs = new ExecutorCompletionService<Integer>(WorkUnitManager.getInstance());
            Future<Integer> fInserter = null;
            // Both futures come from the same completion service, so take() below yields whichever
            // task completes first.
            Future<Integer> fWorkers = ecs.submit(workerController);
            if (indexDataQueueProcessor != null) {
                fInserter = ecs.submit(indexDataQueueProcessor);
            }
            try {
                Future<Integer> f = ecs.take();
                // With no processor fInserter is null, equals(null) is false, and the
                // queue-closing branch runs, where a null check skips the close.
                if (f.equals(fInserter)) {
                    // if the inserter failed, we should exit and cancel the workers
                    // to avoid blocking the queue if they are at a put()
                    workerController.cancel();
                } else {
                    // close the queue so the inserter can exit taking elements
                    if (indexDataQueueProcessor != null) {
                        indexDataQueueProcessor.closeQueue();
                    }
                }
                f.get(); // this call is needed if the first future had an error to propagate the exception
            } finally {
                // The second take() returns the task that did not finish first, so both tasks are
                // done before build returns, even when f.get() threw.
                if (indexDataQueueProcessor != null) {
                    // wait for inserter to finish
                    ecs.take().get();
                }
            }

            // Both tasks have completed by now, so this get() does not block; its value is the
            // summed worker result.
            handleDeferredErrors(fWorkers.get());
        } catch (SQLException sqlE) {
            // The failing SQL is logged with the user name and the original exception is rethrown.
            if (logger.isLoggable(Level.SEVERE))
                logger.severe("Failing statement (" + userName + "): " + getSourceDataSql);
            throw sqlE;
        } finally {
            // The nested finally closes the statement even if closing the result set throws.
            try {
                if (sourceDataSet != null) sourceDataSet.close();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * For example, 3 gives "3 structure(s) could not be indexed. ..."; zero or negative counts
     * return quietly.
     */
    public static void handleDeferredErrors(int deferredErrorCount) throws Exception {
        if (deferredErrorCount > 0) {
            throw new Exception(deferredErrorCount + " structure(s) could not be indexed. "
                    + "Please, check the JChem Server logs.");
        }
    }

    private void parametrizeSql(PreparedStatement ps) {
    }

    /**
     * The factory calls this once per worker, so each worker gets its own handler.
     */
    protected abstract StructHandler createStructIndexer() throws Exception;
}
