package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

/**
 * Minimizes a function of many variables from its value and gradient: limited-memory BFGS
 * directions with a backtracking line search. The run stops when the root mean square of the
 * gradient falls below the limit, when the function asks to cancel, or when no step lowers the
 * value any more.
 */
public class GradientOptimization {

    /**
     * The function the optimizer works on. getVariables gives the function's own variable array;
     * the optimizer writes each new point into that array and passes it to setVariables, after
     * which getFunctionValue and getFunctionGradient describe that point.
     */
    public interface FunctionToMinimize {

        double getFunctionValue();

        double[] getFunctionGradient();

        double[] getVariables();

        boolean setVariables(double[] variables);

        boolean isCancelled();
    }

    /**
     * Thrown when the optimization cannot start or cannot go on, e.g. on a non-finite value.
     */
    public static class GradientOptimizationException extends Exception {

        private static final long serialVersionUID = 1L;

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    private static final int MEMORY = 7;
    private static final double ARMIJO = 1.e-4;

    private final FunctionToMinimize function;
    private double gradientRMSLimit = 1.e-4;
    private double maxStepComponent = 0.3;
    private int maxIterations = 10000;
    private int verboseLevel = 0;
    private ChangeCorrector changeCorrector = null;
    private boolean converged = false;
    private int numberOfInnerSteps = 0;
    private int iterationCount = 0;

    public GradientOptimization(FunctionToMinimize function) {
        this.function = function;
    }

    public void setGradientRMSLimit(double gradientRMSLimit) {
        this.gradientRMSLimit = gradientRMSLimit;
    }

    public double getGradientRMSLimit() {
        return gradientRMSLimit;
    }

    /**
     * A step whose largest component is bigger than this is shortened to it.
     */
    public void setMaxStepComponent(double maxStepComponent) {
        this.maxStepComponent = maxStepComponent;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public void setVerboseLevel(int verboseLevel) {
        this.verboseLevel = verboseLevel;
    }

    public void setChangeCorrector(ChangeCorrector changeCorrector) {
        this.changeCorrector = changeCorrector;
    }

    public boolean isOptimizationConverged() {
        return converged;
    }

    /**
     * Trial points evaluated so far in the current line search; 0 while the first trial point of
     * a new line search is being set.
     */
    public int getNumberOfInnerSteps() {
        return numberOfInnerSteps;
    }

    public int getIterationCount() {
        return iterationCount;
    }

    private static double rms(double[] g) {
        return g.length == 0 ? 0 : Math.sqrt(JLinAlg.VDot(g, g) / g.length);
    }

    private static boolean finite(double[] g) {
        for (double d : g) {
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the minimization from the function's current variables.
     *
     * @return true if the gradient limit was reached
     */
    public boolean run() throws GradientOptimizationException {
        converged = false;
        iterationCount = 0;
        numberOfInnerSteps = 0;
        double[] live = function.getVariables();
        double[] x = JLinAlg.VectCopy(live);
        int n = x.length;
        double f = function.getFunctionValue();
        double[] g = JLinAlg.VectCopy(function.getFunctionGradient());
        if (Double.isNaN(f) || Double.isInfinite(f) || !finite(g)) {
            throw new GradientOptimizationException("The function value or gradient is not finite at the start point.");
        }
        double[][] s = new double[MEMORY][];
        double[][] y = new double[MEMORY][];
        double[] rho = new double[MEMORY];
        int stored = 0;
        int head = 0;
        double[] d = new double[n];
        double[] xNew = new double[n];
        double[] alpha = new double[MEMORY];
        while (true) {
            double gRms = rms(g);
            if (verboseLevel > 1) {
                System.err.println("Optimization step " + iterationCount + " E= " + f + " gradient RMS= " + gRms);
            }
            if (gRms < gradientRMSLimit) {
                converged = true;
                break;
            }
            if (iterationCount >= maxIterations || function.isCancelled()) {
                break;
            }
            // two-loop recursion: d = -H·g
            System.arraycopy(g, 0, d, 0, n);
            for (int k = 0; k < stored; k++) {
                int i = (head - 1 - k + MEMORY) % MEMORY;
                alpha[i] = rho[i] * JLinAlg.VDot(s[i], d);
                JLinAlg.VectScaleAndAdd(d, -alpha[i], y[i], d);
            }
            if (stored > 0) {
                int last = (head - 1 + MEMORY) % MEMORY;
                double gamma = JLinAlg.VDot(s[last], y[last]) / JLinAlg.VDot(y[last], y[last]);
                for (int i = 0; i < n; i++) {
                    d[i] *= gamma;
                }
            }
            for (int k = stored - 1; k >= 0; k--) {
                int i = (head - 1 - k + MEMORY) % MEMORY;
                double beta = rho[i] * JLinAlg.VDot(y[i], d);
                JLinAlg.VectScaleAndAdd(d, alpha[i] - beta, s[i], d);
            }
            for (int i = 0; i < n; i++) {
                d[i] = -d[i];
            }
            double slope = JLinAlg.VDot(d, g);
            if (slope >= 0) {
                // not a descent direction: restart with steepest descent
                stored = 0;
                for (int i = 0; i < n; i++) {
                    d[i] = -g[i];
                }
                slope = -JLinAlg.VDot(g, g);
            }
            double[] step = stepFor(d, 1.0);
            double a = 1.0;
            double fNew = Double.NaN;
            numberOfInnerSteps = 0;
            boolean accepted = false;
            for (int trial = 0; trial < 40; trial++) {
                step = stepFor(d, a);
                for (int i = 0; i < n; i++) {
                    xNew[i] = x[i] + step[i];
                }
                System.arraycopy(xNew, 0, live, 0, n);
                function.setVariables(live);
                numberOfInnerSteps++;
                fNew = function.getFunctionValue();
                double realSlope = JLinAlg.VDot(step, g);
                if (!Double.isNaN(fNew) && !Double.isInfinite(fNew) && fNew <= f + ARMIJO * Math.min(realSlope, 0)) {
                    accepted = true;
                    break;
                }
                if (function.isCancelled()) {
                    break;
                }
                a *= 0.5;
            }
            double[] gNew = accepted ? JLinAlg.VectCopy(function.getFunctionGradient()) : null;
            numberOfInnerSteps = 0;
            if (!accepted || !finite(gNew)) {
                // back to the last good point; no lower value can be found along the direction
                System.arraycopy(x, 0, live, 0, n);
                function.setVariables(live);
                function.getFunctionValue();
                if (stored > 0 && accepted) {
                    stored = 0;
                    continue;
                }
                if (stored > 0) {
                    stored = 0;
                    iterationCount++;
                    continue;
                }
                converged = rms(g) < gradientRMSLimit;
                break;
            }
            double[] sk = new double[n];
            double[] yk = new double[n];
            for (int i = 0; i < n; i++) {
                sk[i] = xNew[i] - x[i];
                yk[i] = gNew[i] - g[i];
            }
            double sy = JLinAlg.VDot(sk, yk);
            if (sy > 1.e-12) {
                s[head] = sk;
                y[head] = yk;
                rho[head] = 1d / sy;
                head = (head + 1) % MEMORY;
                stored = Math.min(stored + 1, MEMORY);
            }
            System.arraycopy(xNew, 0, x, 0, n);
            f = fNew;
            g = gNew;
            iterationCount++;
        }
        if (verboseLevel > 0) {
            System.err.println("Optimization " + (converged ? "converged" : "stopped") + " after "
                    + iterationCount + " steps, value: " + f);
        }
        return converged;
    }

    /**
     * The step a·d, corrected and shortened to the largest allowed component.
     */
    private double[] stepFor(double[] d, double a) {
        double[] step = JLinAlg.VectScale(d, a);
        if (changeCorrector != null) {
            step = changeCorrector.correct(step);
        }
        double max = 0;
        for (double c : step) {
            max = Math.max(max, Math.abs(c));
        }
        if (max > maxStepComponent && maxStepComponent > 0) {
            double r = maxStepComponent / max;
            for (int i = 0; i < step.length; i++) {
                step[i] *= r;
            }
        }
        return step;
    }
}
