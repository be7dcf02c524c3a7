package beldetia.jchem.cartridge.servlets.search;

import beldetia.common.util.IntVector;
import beldetia.descriptors.InHouseDefaultParser;
import beldetia.formats.MolExporter;
import beldetia.jchem.cartridge.server.task.Task;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles multiple queries for a search. For each query, a separate
 * handler object, a <code>SingleQueryHandler</code> object is created, and these
 * handlers execute their queries one after the other. The results provided by these
 * handlers are consolidated here.
 */
public class MultiQueryHandler extends QueryHandlerBase {
    private static Logger logger = Logger.getLogger(MultiQueryHandler.class.getName());
    
	/**
	 * Exactly one of queryMols and queryFps is set by the constructors. A null queryMols selects
	 * the fingerprint queries.
	 */
	private Molecule[] queryMols;
	private int[][] queryFps;
    
    private int currentQueryIdx;
    private SingleQueryHandler currentSingleHandler;
    /**
     * This vector is also the monitor for the wait/notify between execute() and getMoreHits().
     */
    private IntVector consolidatedHits = new IntVector();
    /**
     * Index of the first consolidated hit not yet returned to the client.
     */
    private int returnedHitCount;
    
    // =============================== constructors ===============================

	public MultiQueryHandler(JChemSearch jcSearch, DeferredErrorHandler deferredErrorHandler, 
            Molecule[] queries, int desiredArraySize, ConnectionHandler connectionHandler, Long profilerId)  {
        super(connectionHandler, jcSearch, deferredErrorHandler, desiredArraySize, profilerId);
		this.queryMols = queries;
	}
	
	public MultiQueryHandler(JChemSearch jcSearch, DeferredErrorHandler deferErrorHandler, int[][] queryFps, int desiredArraySize, ConnectionHandler connectionHandler, Long profilerId)  {
        super(connectionHandler, jcSearch, deferErrorHandler, desiredArraySize, profilerId);
		this.queryFps = queryFps;
	}

	// =============================== public methods ===============================

    /**
     * Stops the current search.
     * 
     * @throws Exception
     */
    @Override
    public void stop() throws Exception {
        // The finally block stops the current single handler even when super.stop() throws, for
        // example when the search task failed.
        try {
            super.stop();
        } finally {
            if (currentSingleHandler != null) {
                currentSingleHandler.stop();
            }
        }
    }

	// =============================== Abstract methods ===============================

    /**
     * Runs the queries sequentially. The hit IDs returned for a query are put into
     * <code>consolidatedHits</code>, unless the same hit ID is already there.
     * 
     * @throws Exception
     */
    @Override
	protected void execute() throws Exception {
        try {
        	if (logger.isLoggable(Level.FINER)) {
        		logger.finer("Iteration on QueryHandlers has started");
        	}
			int queryCount = queryMols != null ? queryMols.length : queryFps.length;
			while (status == RUNNING && currentQueryIdx < queryCount) {
                // Each query gets its own handler with its own ConnectionHandler copy. All
                // handlers share jcSearch.
                currentSingleHandler = createSingleQueryHandler();
                
				currentSingleHandler.start();
				
				// The latch count is 1, so only the first query's call opens it. Later calls have
				// no effect.
				unblockHitReturn(); // from here, the handler object may be asked to return new hits

                // Each poll blocks in the single handler until it has desiredArraySize hits or
                // stops running.
                while (currentSingleHandler.isRunning()) {
					consolidateNewHits(currentSingleHandler);
				}
				
				// A final drain collects hits that arrived between the last poll and completion.
				consolidateNewHits(currentSingleHandler);
                
				currentQueryIdx++;
			}
		} finally {
			status = COMPLETED;
            
            // Wakes getMoreHits() waiters so they return the remaining hits instead of waiting on
            // a finished search.
            synchronized (consolidatedHits) {
                consolidatedHits.notifyAll();
            }
		}
	}
    
    private SingleQueryHandler createSingleQueryHandler() {
        if (queryMols == null) {
            int[] queryFp = queryFps[currentQueryIdx];
            return new SingleQueryHandler(cloneConnectionHandler(), jcSearch, deferredErrorHandler, queryFp, desiredArraySize, profileId);
            
        } else {
            Molecule queryMol = queryMols[currentQueryIdx];
            return new SingleQueryHandler(cloneConnectionHandler(), jcSearch, deferredErrorHandler, queryMol, desiredArraySize, profileId);
        }
    }
    
    private ConnectionHandler cloneConnectionHandler() {
        ConnectionHandler ch = new ConnectionHandler(connectionHandler);
        return ch;
    }

	// =============================== other methods ===============================

    /**
     * Returns results for the current search that haven't been returned since the last
     * time when this method was invoked.  
     * 
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws beldetia.jchem.db.DatabaseSearchException
     */
    @Override
    public int[] getMoreHits() throws InterruptedException, ExecutionException, 
    		DatabaseSearchException {
    	if (logger.isLoggable(Level.FINER)) {
    		logger.finer("desiredArraySize=" + desiredArraySize);
    	}
        if (isInProgressiveMode()) {
            checkAsynchResult();
        }
        
        int[] newHits;
        synchronized (consolidatedHits) {
            // Waits while the search runs and fewer than desiredArraySize hits are unreturned.
            // With desiredArraySize 100, 250 hits and 200 returned, 50 are pending, so it waits. A
            // batch may exceed desiredArraySize. After the search ends, an empty array is returned
            // once all hits are out.
            while (isRunning() && consolidatedHits.size() - returnedHitCount < desiredArraySize) {
                consolidatedHits.wait();
            }
        
            newHits = new int[consolidatedHits.size() - returnedHitCount];
            int[] consArr = consolidatedHits.toArray();
            System.arraycopy(consArr, returnedHitCount, newHits, 0, newHits.length);                
            returnedHitCount += newHits.length;
            
        	if (logger.isLoggable(Level.FINER)) {
        		logger.finer("returning " + newHits.length + " hit(s)");
        	}
        }
            
        return newHits;
    }
    
    private void consolidateNewHits(SingleQueryHandler qh) throws DatabaseSearchException, InterruptedException, ExecutionException {
        int[] newHits = qh.getMoreHits();
        
        IntVector hitsPassedDupCheck = new IntVector();
        
        synchronized (consolidatedHits) {
            for (int i = 0; i < newHits.length; i++) {
                int newHit = newHits[i];
                
                // Hits are checked only against earlier consolidated hits, and first-seen order is
                // kept. A hit found by several queries is returned once. indexOf scans linearly.
                if (consolidatedHits.indexOf(newHit) == -1) {
                    hitsPassedDupCheck.add(newHit);
                }
            }
            
            consolidatedHits.addAll(hitsPassedDupCheck);
            
            consolidatedHits.notifyAll();
        }
    }

    /**
     * Returns a textual description of the search to be used in the console output.
     */
    @Override
    public String getDescription() throws IOException {
    	StringBuffer sb = new StringBuffer();
		
		int queryCount = 0;
		
		// Queries are joined with ";". Fingerprints are written as int arrays and molecules as
		// cxsmarts.
		if (queryMols == null) {
			queryCount = queryFps.length;
			for (int i = 0; i < queryFps.length; i++) {
				int[] fp = queryFps[i];
				
				if (sb.length() > 0) {
					sb.append(";");
				}
	            
	            sb.append(InHouseDefaultParser.intArray2String(fp));
			}
        
		} else {
			queryCount = queryMols.length;
	        
	        for (int i = 0; i < queryMols.length; i++) {
	            Molecule mol = queryMols[i];
				
	            if (sb.length() > 0) {
	                sb.append(";");
	            }
                
           	    sb.append(MolExporter.exportToObject(mol, "cxsmarts"));
	        }
		}
        return "Query handler for " + queryCount + " queries: " + sb.toString();
    }

    /** 
     * Returns the amount of memory that can be released by this object 
     * (and its dependants) in bytes.
     * @return memory usage (in bytes)
     */
    @Override
    public synchronized Long getMemoryUsage() {
        Long jcSearchMem = super.getMemoryUsage();
        // Null from the base means the search is still running. Here null and -1 both count as
        // unknown, so only the hit array is reported.
        if (jcSearchMem == null || jcSearchMem == -1) {
        	// return the minimal usage of memory: the size of the hit array
            return Task.intArrayMemory(consolidatedHits.size());
        } else {
        	// size of the hit array + the memory reported by the base handler
        	return jcSearchMem + Task.intArrayMemory(consolidatedHits.size());
        }
    }
}
