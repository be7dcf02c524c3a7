package beldetia.marvin.modelling.util;

/**
 * Asked by long calculations whether they should stop.
 */
public interface SimpleCanceller {

    boolean isCancelled();
}
