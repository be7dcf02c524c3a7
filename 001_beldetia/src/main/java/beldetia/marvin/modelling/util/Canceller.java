package beldetia.marvin.modelling.util;

/**
 * A canceller that can be asked to cancel and be started again.
 */
public interface Canceller extends SimpleCanceller {

    void cancel();

    /**
     * Clears the cancelled state and starts counting again.
     */
    void reset();
}
