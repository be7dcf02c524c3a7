package beldetia.jchem.cartridge.servlets.search;

import beldetia.formats.MolFormatException;
import beldetia.jchem.cartridge.rmi.StructureFormatException;
import beldetia.jchem.cartridge.rmi.impl.scanresult.SearchExInfo;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.cartridge.util.JccConfig;
import beldetia.jchem.db.JChemSearch;
import beldetia.util.ConnectionHandler;
import beldetia.util.concurrent.workunitmgmt.WorkUnitManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This abstract class provides common functionalities when handling search requests.
 * If progressive search is running, the search is executed in a separate task and
 * hits can be fetched while it runs.
 */
public abstract class QueryHandlerBase implements QueryHandler {
	private static Logger logger = Logger.getLogger(QueryHandlerBase.class.getName());	
	
    protected ConnectionHandler connectionHandler;
    protected JChemSearch jcSearch;
    protected DeferredErrorHandler deferredErrorHandler;
    protected int desiredArraySize;
    /** Profile ID used during execution. */
    protected Long profileId;
    /** Status of the search */
    protected volatile int status = NOT_STARTED;
    private Future<Object> jcSearchRunnerTask;
    /** countdown latch to control if hits can be returned */
    protected CountDownLatch latch = new CountDownLatch(1);

    
    // =============================== constructors ===============================

	public QueryHandlerBase(ConnectionHandler connectionHandler, JChemSearch jcSearch, 
            DeferredErrorHandler deferredErrorHandler, int desiredArraySize, Long profilerId) {
        this.deferredErrorHandler = deferredErrorHandler;
        this.connectionHandler = connectionHandler;
		this.jcSearch = jcSearch;
        // A positive size keeps getMoreHits() waiting for a real batch. With 0 it would never
        // wait.
        if (desiredArraySize <= 0) {
        	throw new IllegalArgumentException("desiredArraySize must be greater than 0");
        }
		this.desiredArraySize = desiredArraySize;
        this.profileId = profilerId;
	}

	// =============================== static methods ===============================
    
    protected static void setRuntimeProperties(JChemSearch jcSearch) throws IOException {
		
        JccConfig serverProperties = JccConfig.getInstance();
        String minNonCachedMemoryStr = serverProperties.getReservedMemory();
        
        if (minNonCachedMemoryStr != null) {
            // A non-numeric reserved-memory value throws NumberFormatException. A null value
            // leaves the JChemSearch setting unchanged.
            int minNonCachedMemory = Integer.parseInt(minNonCachedMemoryStr);
            jcSearch.setMinNonCachedMemory(minNonCachedMemory);
        }
        
        jcSearch.setInfoToStdError(serverProperties.isJcSearchInfoToStdError());
        
    }
    
	// =============================== public methods ===============================

    /**
     * Starts the current search. If progressive search is running, the actual search
     * is started in a separate thread and this method does not wait until the search completes.
     * Otherwise, this method starts the search and waits until it completes.
     * 
     * @throws Exception
     */
    @Override
	public void start() throws Exception {
        // Status is set before execution begins, so early hit requests see a running search.
        // Without progressive mode this call blocks until the search ends.
        status = RUNNING;
        if (isInProgressiveMode()) {
            executeAsynch();
        } else {
            execute();
        }
	}

    /**
     * Stops the current search. If another thread is {@link #execute executing} the search,
     * this method waits until that task finishes. 
     * 
     * @throws Exception
     */
    @Override
    public void stop() throws Exception {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("[" + this + "]: stop called");
    	}
        // Clearing the running flag first lets a search in progress notice the stop and finish.
        jcSearch.setRunning(false);
        // A completed search keeps its COMPLETED status.
        if (status != COMPLETED) {
            status = ABORTED;
        }
        
        if (jcSearchRunnerTask != null) {
            // get() blocks until the worker task ends and rethrows its failure as an
            // ExecutionException.
            jcSearchRunnerTask.get();
        }
    }
    

	// =============================== Abstract methods ===============================

    /**
     * Initiates the search to be run in a separate {@link Callable task} and returns
     * immediately.
     */
    private void executeAsynch() {
        jcSearchRunnerTask = WorkUnitManager.getInstance().submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                try {
                    QueryHandlerBase.this.execute();
                    return null;
                } catch (MolFormatException mfe) {
                    // The StructureFormatException reaches callers wrapped in an
                    // ExecutionException from get().
                    throw new StructureFormatException(mfe);
                }
            }
        });
    }
    
    /**
     * Executes the search in the current thread.
     * 
     * @throws Exception
     */
    protected abstract void execute() throws Exception;
    
    /**
     * Returns results for the current search that haven't been returned since the last
     * time when this method was invoked.  
     * 
     * @throws Exception
     */
    protected abstract int[] getMoreHits() throws Exception;
	
	// =============================== other methods ===============================


    /**
     * Signals that new hits can be returned.
     */
    protected void unblockHitReturn() {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("[" + this + "]: unblockHitReturn called");
    	}
        latch.countDown();
    }
    
    /**
     * Waits until hits can be returned, since the calls to start() and the requests
     * from the client side may race. If the search is no longer running, the result of
     * the search task is fetched so that its failure is rethrown.
     *
     * @throws InterruptedException
     * @throws ExecutionException
     */
    protected void checkAsynchResult() throws InterruptedException, ExecutionException {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("[" + this + "]: checkAsynchResult called");
    	}
        // Blocks until unblockHitReturn() has been called once.
        latch.await();
        // On completion get() returns normally. On failure it rethrows the task's exception.
        if (status != RUNNING) { // something went wrong
            jcSearchRunnerTask.get();
        }
    }

    @Override
    public int[] getNextHits() throws Exception {
        int[] nextHits = null;

        // An aborted handler returns null without asking for more hits.
        if (getStatus() == QueryHandler.ABORTED) {
            return null;
        }

            try {
                nextHits = getMoreHits();
                // An empty batch means every hit has been returned, and null signals the end to
                // callers.
                if (nextHits.length == 0) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("End of story, returning null...");
                    }
                    return null;
                }
            } catch (MolFormatException mfe) {
                throw new StructureFormatException(mfe);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Returning " + nextHits.length + " hit(s)...");
            }
            return nextHits;
    }

    /**
     * Returns true if progressive search is running.
     */
    public boolean isInProgressiveMode() {
        return jcSearch.getRunMode() == JChemSearch.RUN_MODE_ASYNCH_PROGRESSIVE;
	}

    /**
     * Returns <code>true</code> if current search is still running.
     */
	public boolean isRunning() {
        boolean running = status == RUNNING;
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("[" + this + "]: returning " + running);
        }
		return running;
	}
    
    /**
     * Returns the current status of the search.
     */
    @Override
    public int getStatus() {
        int s = status;
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("[" + this + "]: returning " + s);
        }
        return s;
    }
    
    /** 
     * Returns the amount of memory that can be released by this object 
     * (and its dependants) in bytes.
     * @return memory usage (in bytes) or <code>null</code> if search is running.
     */
    @Override
    public synchronized Long getMemoryUsage() {
        // Null while running, because the stored hit count is still growing.
        if (jcSearch.isRunning()) {
            return null;
        } else {
        	// getResultCount() - the number of hits stored by the search
        	// isInProgressiveMode() - the hits are stored twice in this mode
        	return Task.intArrayMemory(jcSearch.getResultCount()) * (isInProgressiveMode() ? 2 : 1);
        } 
    }

    /**
     * Returns an <code>SearchExInfo</code> object that summarizes the screening counts of the search.
     */
    @Override
    public SearchExInfo createSearchExInfo() throws Exception {
		int screenedCountUnique = 0;
		int screenedCountTotal = 0;
		try {
			// If only the second call throws, the unique count is kept and the total stays 0.
			screenedCountUnique = jcSearch.getScreenedCountUnique();
			screenedCountTotal = jcSearch.getScreenedCountTotal();
		} catch (NullPointerException npe) {
			// ignore exception; this will take place if no fingerprint-based
			// screening is done
		}
        if (logger.isLoggable(Level.FINER)) {
        	logger.finer("screenedCountUnique=" + screenedCountUnique + ", screenedCountTotal=" + screenedCountTotal);
        }
		return new SearchExInfo(screenedCountUnique, screenedCountTotal);
	}
    
    
    /**
     * Releases resources held by the handler object.
     */
    @Override
    public synchronized void dispose() throws Exception {
        // Disposing stops the search and, in progressive mode, waits for the worker task to end.
        stop();
    }
}
