package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Processes the inputs of an {@link InputProducer} with work units on several threads; the
 * results are read with {@link #hasNext()} and {@link #getNext()}.
 */
public interface ConcurrentProcessor {

    /**
     * Starts the worker threads.
     */
    void start();

    /**
     * Tells whether there is another result; waits until that is known.
     */
    boolean hasNext() throws InterruptedException;

    /**
     * The next result.
     *
     * @throws ExecutionException if processing this input (or reading it) failed
     */
    Object getNext() throws InterruptedException, ExecutionException;

    /**
     * Stops processing further inputs; results not yet read are dropped.
     */
    void cancel();

    /**
     * Stops processing further inputs and waits for the worker threads to end.
     *
     * @param timeout the longest wait in milliseconds
     * @return true if all worker threads ended
     */
    boolean cleanup(long timeout) throws InterruptedException;
}
