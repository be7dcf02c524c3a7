package beldetia.marvin.modelling.util;

/**
 * Cancels when cancel is called or when the time limit has passed since the last reset (or
 * since construction).
 */
public class TimeoutCancellerImpl implements Canceller {

    private final long timeLimit;
    private long start;
    private volatile boolean cancelled = false;

    /**
     * @param timeLimit time limit in milliseconds
     */
    public TimeoutCancellerImpl(long timeLimit) {
        this.timeLimit = timeLimit;
        start = System.currentTimeMillis();
    }

    public boolean isCancelled() {
        if (!cancelled && System.currentTimeMillis() - start > timeLimit) {
            cancelled = true;
        }
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void reset() {
        cancelled = false;
        start = System.currentTimeMillis();
    }
}
