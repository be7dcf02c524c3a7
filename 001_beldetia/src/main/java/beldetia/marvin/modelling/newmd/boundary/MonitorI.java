package beldetia.marvin.modelling.newmd.boundary;

/**
 * A Monitor that also counts the iterations of each call.
 */
public class MonitorI extends Monitor {

    private long iterations = 0;

    /**
     * Ends the measured call, which took the given number of iterations.
     */
    public void stop(int iterationCount) {
        stop();
        iterations += iterationCount;
    }

    public long getIterationCount() {
        return iterations;
    }

    @Override
    public String toString() {
        return super.toString() + ", " + iterations + " iterations";
    }
}
