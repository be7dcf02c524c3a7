package beldetia.util.concurrent.worker;

/**
 * One of the parallel workers of a {@link WorkerController}. A worker takes its input itself
 * (for example from a shared result set) until there is none left, and should check
 * {@link #isCancelled()} between items.
 *
 * @param <W> the type of the worker's result
 */
public abstract class Worker<W> {

    private volatile boolean cancelled;

    /**
     * Does the work and returns the worker's result.
     */
    public abstract W work() throws Exception;

    /**
     * Asks the worker to stop.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
