package beldetia.marvin.modelling.newmd.boundary;

/**
 * Measures the time spent in one kind of calculation: each start/stop pair adds one call.
 */
public class Monitor {

    private long start = -1;
    private long totalTime = 0;
    private int callCount = 0;

    public void start() {
        start = System.nanoTime();
    }

    public void stop() {
        if (start >= 0) {
            totalTime += System.nanoTime() - start;
            callCount++;
            start = -1;
        }
    }

    /**
     * Total time in milliseconds.
     */
    public double getTotalTime() {
        return totalTime / 1.e6;
    }

    public int getCallCount() {
        return callCount;
    }

    @Override
    public String toString() {
        return callCount + " calls, " + getTotalTime() + " ms";
    }
}
