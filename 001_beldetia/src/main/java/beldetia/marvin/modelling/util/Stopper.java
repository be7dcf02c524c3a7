package beldetia.marvin.modelling.util;

/**
 * Stopwatch: stop returns the milliseconds since the last start (or since construction).
 */
public class Stopper {

    private long start = System.currentTimeMillis();

    public void start() {
        start = System.currentTimeMillis();
    }

    public long stop() {
        return System.currentTimeMillis() - start;
    }
}
