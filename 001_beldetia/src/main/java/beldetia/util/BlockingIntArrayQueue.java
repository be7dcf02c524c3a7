package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.DatabaseSearchException;

import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A blocking queue of ints. It is particularly suitable for taking
 * new items from a queue gradually just as they are available, either
 * one by one or as a batch of at least a requested size.
 * <strong>NOTE: </strong>Each call of {@link #getAvailableNewHitArray(int)}
 * hands over the collected array and starts collecting into a new one.
 */
public class BlockingIntArrayQueue {
    
    private static final Logger logger = Logger.getLogger(
            BlockingIntArrayQueue.class.getName());

    
    /**
     * Every hand-over allocates a fresh vector of this capacity for the next batch.
     */
    private final static int INITIAL_CAPACITY = 10240;
    
    private IntVector hitArray; 
    /**
     * -1 means waiters are notified on every added hit. A positive value means they are notified
     * only when the batch reaches exactly this size.
     */
    private int nextNotifArraySize;
    
    private boolean running;
    private Throwable error;
    /**
     * Volatile because cancel() sets it outside the monitor.
     */
    private volatile boolean canceled;

    public BlockingIntArrayQueue() {
        nextNotifArraySize = -1;
        hitArray = new IntVector(INITIAL_CAPACITY);
    }          
    
    /**
     * Starts the search
     */
    public synchronized void start() {
        // Resets state for a new run, discarding any hits left from a previous run.
        hitArray.clear();        
        nextNotifArraySize = -1;
        running = true;
        error = null;
        canceled = false;
    }        
        
    /**
     * Adds a new cdId to the list of cdIds found so far.
     * @param cdId
     */
    public synchronized void add(int cdId) {
        hitArray.add(cdId);
        // Notifying only at the exact threshold is enough: a waiter began waiting below the
        // threshold and re-checks its own condition when woken.
        if (nextNotifArraySize == -1 || hitArray.size() == nextNotifArraySize) {
            notifyAll();
        }
    }
    
    /**
     * Returns the ID array of the new hits that have been found.
     * Note that at least <code>arraySize</code> hits will be returned
     * (if the search has not finished yet). 
     * To prematurely wake up getAvailableNewHitArray try
     * {@link #stop()}.
     * @param arraySize the requested minimum array size
     * @return the array of the hits that have been found so far.
     * @throws InterruptedException
     */
    public int[] getAvailableNewHits(int arraySize) throws DatabaseSearchException, InterruptedException {
        return getAvailableNewHitArray(arraySize).toArray();
    }   

    @SuppressWarnings("javadoc")
    public synchronized IntVector getAvailableNewHitArray(int arraySize)
        throws DatabaseSearchException, InterruptedException {
        
        if (logger.isLoggable(Level.FINER)) logger.finer("arraySize=" + arraySize);
        // Before start() or after stop() the loop is skipped, so the current batch comes back at
        // once, possibly smaller than arraySize or empty.
        nextNotifArraySize = arraySize;
        while (running && hitArray.size() < arraySize) 
            wait();
        
        if (logger.isLoggable(Level.FINER)) {
            if (!running) logger.finer("search is stopped");
            logger.finer("hitArray.size=" + hitArray.size());
        }
        // An error takes precedence over cancellation. A plain stop returns the remaining hits
        // without an exception. An error set while still running is only reported after stop().
        if (!running) {
            if (error != null) 
                throw new DatabaseSearchException("Error", error);
            else if (canceled)
                throw new DatabaseSearchException("Search has been cancelled",
                    new CancellationException("Search has been cancelled"));
        }
        // The filled vector goes to the caller and later adds go into a new one, so each hit is
        // returned by exactly one call.
        IntVector old = hitArray;
        hitArray = new IntVector(INITIAL_CAPACITY);
        return old;
    }

    /**
     * Waits until a hit is available or the search is stopped or has failed.
     * If the completed search found no hits at all, <code>false</code> will be
     * just returned. When <code>false</code> is returned next cdId cannot be obtained, without an
     * exception.
     *
     * <strong>NOTE: </strong>Calling this method resets the array size requested
     * by {@link #getAvailableNewHitArray(int)}, so waiting threads are
     * notified on every new hit.<br>   
     *
     * @return whether there are hits left in this array
     * @throws InterruptedException
     */
    public synchronized boolean hasMoreHits() throws InterruptedException {
        // Clearing the threshold makes add() notify on every hit, which this single-hit wait
        // relies on.
        nextNotifArraySize = -1;
        boolean hasMore = true;
        while (hitArray.size() == 0) {
            if (logger.isLoggable(Level.FINER)) {
                if (!running) logger.finer("search is stopped");
                if (error != null) logger.finer("error: " + error.getMessage());
                logger.finer("hitArray.size=" + hitArray.size());
            }
            // Remaining hits are still handed out after a stop or error; false comes only once the
            // array is empty.
            if (!running || error != null) {
                hasMore = false;
                break;
            }
            wait();
        }
        if (logger.isLoggable(Level.FINEST)) logger.finest("Returning " + hasMore + "...");
        return hasMore;
    }

    /**
     * Returns the id of the next item left in this queue. 
     * Raise NoSuchElement. if the search has finished (or failed) and all the collected
     * hits have been retrieved.
     * @return  the id of the next item left in this queue
     * @throws InterruptedException
     * @throws NoSuchElementException if this queue is empty anymore.
     */
    public synchronized int getNextHit() throws InterruptedException {
        if (!hasMoreHits())
            throw new NoSuchElementException();
        // Hits come out in insertion order; getLastAvailableHit takes from the other end.
        return hitArray.remove(0);
    }
    
    /**Returns the id of the last item left in this queue. 
     * Raise NoSuchElement. if this queue is empty anymore.
     * @throws <code>NoSuchElementException</code> if this queue is empty anymore.
     */
    public synchronized int getLastAvailableHit() throws InterruptedException {
        if (!hasMoreHits())
            throw new NoSuchElementException();
        return hitArray.removeLast();
    }
    
    /**
     * Waits until the search has completed or stopping it was requested.
     * @throws InterruptedException
     */
    public synchronized void waitUntilSearchComplete() throws InterruptedException {
        // add() also wakes this thread, so the loop re-checks until stop() clears running.
        while (running) {
            wait();
        }
    } 
    
    /**
     * Sets the error.
     * @param e the error to set
     */    
    public synchronized void setError(Throwable e) {
        // Waiters are not woken here; the error surfaces once stop() ends their wait.
        error = e;
    }
    
    /**
     * Stops the current search nicely.<br>
     * I.e. waiting threads are woken up and the hits recorded thus far
     * remain in this queue, they can be obtained with  
     * {@link #getNextHit()} and
     * {@link #getAvailableNewHitArray(int)}.
     */
    public synchronized void stop() {
        running = false;
        notifyAll();
    }

    /**
     * Cancels the current search and stops it.
     * I.e. <code>getAvailableNewHitArray(int)</code> will throw a
     * <code>DatabaseSearchException</code> unless an error has been set.
     */
    public void cancel() {
        // Set before stop() so woken waiters already see the cancellation.
        canceled = true;
        stop();
    }
}
