/*
 * Solves a linear system M·x = y by first solving (M·Mᵀ)·z = y and returning x = Mᵀ·z. An
 * approximate inverse of M·Mᵀ is kept in the inverse field between calls. It starts as a diagonal
 * estimate, or as an exact inverse when estimatedInitialInverse is false, and each iteration
 * refines it with a symmetric rank-one update from updateSR1. Because that inverse persists, later
 * right-hand sides for the same matrix start from the approximation learned so far. If the
 * iteration runs past ten cycles per equation, solve switches to an exact inverse of M·Mᵀ. The
 * coefficient matrix must be set, directly or through a solve overload taking a Matrix, before
 * solving.
 */
package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg.Matrix;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

import static beldetia.marvin.modelling.linalg.JLinAlg.VDot;
import static beldetia.marvin.modelling.linalg.JLinAlg.VLength;
import static beldetia.marvin.modelling.linalg.JLinAlg.VectCopy;
import static beldetia.marvin.modelling.linalg.JLinAlg.VectScaleAndAdd;
import static beldetia.marvin.modelling.linalg.JLinAlg.mMtMultiply;
import static beldetia.marvin.modelling.linalg.JLinAlg.mVMultiply;
import static beldetia.marvin.modelling.linalg.JLinAlg.mtVMultiply;
import static beldetia.marvin.modelling.linalg.JLinAlg.vectSubtract;

/**
 * Solves well behaved matrix equations started from a given point.
 *
 */

public class EquationSequenceSolver {

    private Matrix coeffMat = null;
    /**
     * Approximate inverse of M·Mᵀ with coeffMat.nRows rows, carried from one solve call to the
     * next; solve discards it only when its row count differs from coeffMat's, and replaces it
     * when falling back to the exact inverse.
     */
    private Matrix inverse = null;
    /**
     * When true, a new inverse starts from the reciprocal diagonal of M·Mᵀ and is refined by
     * iteration; when false, the first solve builds the full inverse and returns without
     * iterating.
     */
    private boolean estimatedInitialInverse = true;
    /**
     * Reset by each solve to 1e-6 times the length of y, so |y| = 2 gives a limit of 2e-6;
     * iteration stops once the residual length is no larger.
     */
    private double convergenceLimit = 0;
    private double convergence = 1.0E-8;

    private int verboseLevel = 0;
    /**
     * Rank reported by M·Mᵀ when its full inverse is computed; it stays 0 while only the iterative
     * path has run.
     */
    private int coeffRank = 0;
    private MonitorI numericMonitor = null;
    private Monitor analyticMonitor = null;

    /**
     * Same as solve(y, null), so the result vector is newly allocated.
     */
    public double[] solve(double[] y) {
        return solve(y, null);
    }

    /**
     * Solves the equation for the right-hand side y, starting from point x.
     */
    public double[] solve(double[] y, double x[]) {
        // Non-finite input is only reported; solving continues with it.
        if (!U.isDoubleOK(y)) {
            ErrPrint.errPrint("NaN got in solve: ", y);
        }
        int vLevel = verboseLevel;
        convergenceLimit = VLength(y) * 1.e-6d;

        if (coeffMat == null) {
            throw new UnsupportedOperationException("Coefficient matrix has not been set in EquationSequenceSolver.solve().");
        }
        // A stored inverse whose size no longer matches the matrix's row count is dropped and
        // rebuilt below; one of equal size is reused even if the matrix itself was replaced.
        if (inverse != null) {
            if (inverse.nRows != coeffMat.nRows) {
                inverse = null;
            }
        }
        // x is used only as the result argument of the final Mᵀ product; when null, one sized to
        // the matrix's column count is allocated.
        if (x == null) {
            x = new double[coeffMat.nCols];
        }
        // Work vectors have one entry per equation; xTmp holds the current estimate of z in
        // (M·Mᵀ)·z = y and starts at zero.
        double[] xTmp = new double[y.length];
        double[] x0Tmp = new double[y.length];
        double[] deltaY = new double[y.length];
        double[] deltaY0 = new double[y.length];
        double[] deltaXTmp = new double[y.length];
        double[] deltaYTmp = new double[y.length];
        double[] deltaXRef = new double[y.length];
        double[] deltaYRef = new double[y.length];
        double d;
        double sigma = 0f;

        boolean newInverse = false;

        if (inverse == null) {
            newInverse = true;

            if (analyticMonitor != null) {
                analyticMonitor.start();
            }

            BitSet mType = new BitSet();
            mType.set(2);
            mType.set(1);
            inverse = new Matrix(coeffMat.nRows, coeffMat.nRows, mType);
            System.err.println("Set up new inverse of size: " + coeffMat.nRows);

            // Exact start: forms M·Mᵀ, inverts it with a 1e-12 zero limit, copies the lower
            // triangle (j ≤ i) into inverse and returns Mᵀ·(inverse·y) without iterating.
            if (!estimatedInitialInverse) {
                Matrix mMt =
                        new Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                mMtMultiply(coeffMat, coeffMat, mMt);
                mMt.zeroLimit = 1.e-12d;

                Matrix mMtInverse = mMt.getInverse();
                setCoeffRank(mMt.nRank);
                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, mMtInverse.getElement(i, j));
                    }
                }
                xTmp = mVMultiply(inverse, y, xTmp);
                // updateSR1 compares its denominator against this threshold on later calls.
                inverse.zeroLimit = 1.e-20d;

                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }

                x0Tmp = mVMultiply(mMt, xTmp, x0Tmp);
                deltaXTmp = mtVMultiply(coeffMat, vectSubtract(y, x0Tmp),
                        x);
                // The returned vector is Mᵀ·xTmp with xTmp = inverse·y.
                double[] ret = mtVMultiply(coeffMat, xTmp, x);
                return ret;
            }

            // Diagonal start: entry i is 1/d with d = coeffMat.rowDot(i, i), or 0 when |d| is
            // within the new matrix's zeroLimit; d = 4 gives 0.25.
            for (int i = 0; i < inverse.nRows; i++) {
                d = coeffMat.rowDot(i, i);
                if (Math.abs(d) > inverse.zeroLimit) {
                    d = 1d / d;
                } else {
                    d = 0d;
                }
                inverse.setElement(i, i, d);
            }
            if (analyticMonitor != null) {
                analyticMonitor.stop();
            }
        }
        // A zero right-hand side sets convergenceLimit to 0, which the loop below could not reach,
        // so the zero vector xTmp is mapped through Mᵀ at once.
        if (VLength(y) == 0d) {
            return mtVMultiply(coeffMat, xTmp, x);
        }
        deltaY = VectCopy(y, deltaY);

        if (numericMonitor != null) {
            numericMonitor.start();
        }
        int iCycle = 0;
        do {
            vLevel = verboseLevel;
            // The search direction is inverse times the residual, and deltaYTmp = M·Mᵀ·deltaXTmp
            // is how far that direction moves the left-hand side.
            deltaXTmp = mVMultiply(inverse, deltaY, deltaXTmp);
            deltaYTmp = mVMultiply(coeffMat, mtVMultiply(coeffMat, deltaXTmp),
                    deltaYTmp);
            // sigma is the least-squares step length minimising |residual − sigma·deltaYTmp|;
            // residual (2, 0) and deltaYTmp (1, 0) give sigma = 2.
            sigma = VDot(deltaY, deltaYTmp) / VDot(deltaYTmp, deltaYTmp);
            double sigma0 = sigma;

            // A step this small means the approximate inverse gives a poor direction, so the raw
            // residual becomes the direction and sigma is recomputed for it.
            if (Math.abs(sigma) < 1.e-3d) {
            	vLevel++;
                VectScaleAndAdd(xTmp, sigma, deltaXTmp, x0Tmp);
                deltaY0 = vectSubtract(y, mVMultiply(coeffMat, mtVMultiply(coeffMat, x0Tmp), deltaYTmp), deltaY0);
                VectCopy(deltaY, deltaXRef);
                deltaYRef = mVMultiply(coeffMat, mtVMultiply(coeffMat, deltaXRef), deltaYRef);
                sigma = VDot(deltaY, deltaYRef) / VDot(deltaYRef, deltaYRef);
                VectCopy(deltaXRef, deltaXTmp);
                VectCopy(deltaYRef, deltaYTmp);
            }
            // Advances the estimate: xTmp += sigma·deltaXTmp.
            VectScaleAndAdd(xTmp, sigma, deltaXTmp, xTmp);

            // The unscaled pair (deltaXTmp, M·Mᵀ·deltaXTmp) feeds the rank-one update, after which
            // inverse maps deltaYTmp to deltaXTmp unless updateSR1 skipped the update.
            inverse = updateSR1(deltaYTmp, deltaXTmp, inverse);

            // The residual y − M·Mᵀ·xTmp is recomputed from the new estimate; it supplies the next
            // direction and the loop test.
            deltaY = vectSubtract(y, mVMultiply(coeffMat, mtVMultiply(coeffMat, xTmp), deltaYTmp), deltaY);

            iCycle++;
            if (verboseLevel > 0) {
            	System.err.println("Solver:\t" + iCycle + "\t" + VLength(deltaY) + " >\t" + convergenceLimit + "\t" + sigma0 + "\t" + sigma);
            }

            // Iteration cap of ten cycles per equation, so five equations fall back on the 51st
            // cycle; the fallback builds the full inverse of M·Mᵀ and returns Mᵀ·(inverse·y) as
            // the exact start does.
            if (iCycle > y.length * 10) {
                System.err.println("Solver is about to give up. We use analytic inverse for now.");
                //Do it the analytical way.
                if (numericMonitor != null) {
                    numericMonitor.stop(iCycle);
                }
                if (analyticMonitor != null) {
                    analyticMonitor.start();
                }

                BitSet mType = new BitSet();
                mType.set(2);
                mType.set(1);
                inverse = new Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                Matrix mMt = new Matrix(coeffMat.nRows, coeffMat.nRows, mType);
                System.err.println("Set up new inverse of size: " + coeffMat.nRows);
                mMtMultiply(coeffMat, coeffMat, mMt);

                mMt.zeroLimit = 1.e-12d;
                Matrix mMtInverse = mMt.getInverse();
                setCoeffRank(mMt.nRank);

                for (int i = 0; i < inverse.nRows; i++) {
                    for (int j = 0; j <= i; j++) {
                        inverse.setElement(i, j, mMtInverse.getElement(i, j));
                    }
                }

                xTmp = mVMultiply(inverse, y, xTmp);
                inverse.zeroLimit = 1.e-20d;

                if (analyticMonitor != null) {
                    analyticMonitor.stop();
                }
                System.err.println("Analytic inverse is ready to use. ");

                x0Tmp = mVMultiply(mMt, xTmp, x0Tmp);
                deltaXTmp = mtVMultiply(coeffMat, vectSubtract(y, x0Tmp),
                        x);
                double[] ret = mtVMultiply(coeffMat, xTmp, x);
                return ret;
            }
            
            // Because the cap ends the loop after ten cycles per equation, this progress line
            // appears only for systems of at least 100 equations.
            if (iCycle % 1000 == 0) {
                System.err.println("Solver:\t" + iCycle + "\t" + VLength(deltaY) + "\t" + convergenceLimit);
            }

        } while (VLength(deltaY) > convergenceLimit);

        if (numericMonitor != null) {
            numericMonitor.stop(iCycle);
        }
        // Runs of more than 100 cycles end with a summary line.
        if (iCycle > 100) {
            System.err.println();
            System.err.println("Solver:\t" + iCycle + "\t" + VLength(deltaY) + "\t" + convergenceLimit);
        }

        //Do post-calculation to resolve redundancy

        x0Tmp = mtVMultiply(coeffMat, xTmp, x);
        deltaXTmp = mtVMultiply(coeffMat, vectSubtract(y, mVMultiply(coeffMat, x0Tmp), x));
        // Returns x = Mᵀ·xTmp; when M·Mᵀ·xTmp = y this gives M·x = y with x in the row space of M,
        // the minimum-norm solution.
        double[] ret = mtVMultiply(coeffMat, xTmp, x);
        return ret;
    }

    /**
     * Symmetric Rank 1 inverse update.
     */
    public static Matrix updateSR1(double x[], double y[], Matrix a) {
        double d;
        // With x the change in the left-hand side and y the step that caused it, e is how far a·x
        // misses y.
        double[] e = vectSubtract(y, mVMultiply(a, x));
        if (e.length > a.nRows) {
            System.err.println("Size mismatch in SR1.");
        }
        // A denominator within a.zeroLimit of zero leaves a unchanged, which avoids dividing by a
        // near-zero value.
        d = VDot(e, x);

    
        //Do update Inverse(A)
        if (Math.abs(d) < a.zeroLimit) {
            return a;
        }
        // Adds e·eᵀ/d to the lower triangle (j ≤ i) of a in place; for 1×1 a = 1, x = 2, y = 1: e
        // = −1, d = −2, a becomes 0.5 and 0.5·2 = 1. Entries of e beyond a's size are skipped
        // after the printed warning.
        for (int i = 0; i < e.length; i++) {
            for (int j = 0; j <= i; j++) {
                if ((i < a.nRows) && (j < a.nCols)) {
                    double aij = a.getElement(i, j);
                    a.setElement(i, j, aij + (e[i] * e[j] / d));
                }
            }
        }

        return a;
    }

    /**
     * Returns the solution for the given coefficient matrix.
     *
     * @param a The coefficient matrix
     * @param y The right-hand side
     */
    public double[] solve(Matrix a, double[] y) {
        // Installs a as the coefficient matrix for later calls too; the stored inverse is kept if
        // a has the same row count.
        setCoeffMat(a);
        return solve(y);
    }

    /**
     * Argument order differs from solve(y, x): here x comes before y.
     */
    public double[] solve(Matrix a, double[] x, double[] y) {
        setCoeffMat(a);
        return solve(y, x);
    }

    public Matrix getCoeffMat() {
        return coeffMat;
    }

    public void setCoeffMat(Matrix coeffMat) {
        this.coeffMat = coeffMat;
    }

    public Matrix getInverse() {
        return inverse;
    }

    /**
     * An inverse supplied here is reused by the next solve if its row count matches coeffMat's,
     * skipping the diagonal or exact start.
     */
    public void setInverse(Matrix inverse) {
        this.inverse = inverse;
    }

    public boolean isEstimatedInitialInverse() {
        return estimatedInitialInverse;
    }

    public void setEstimatedInitialInverse(boolean estimatedInitialInverse) {
        this.estimatedInitialInverse = estimatedInitialInverse;
    }

    public void setConvergence(double convergence) {
        this.convergence = convergence;
    }

    public double getConvergence() {
        return convergence;
    }

    public int getCoeffRank() {
        return coeffRank;
    }

    private void setCoeffRank(int newRank) {
        coeffRank = newRank;
    }

    public MonitorI getNumericMonitor() {
        return numericMonitor;
    }

    public void setNumericMonitor(MonitorI numericMonitor) {
        this.numericMonitor = numericMonitor;
    }

    public Monitor getAnalyticMonitor() {
        return analyticMonitor;
    }

    public void setAnalyticMonitor(Monitor analyticMonitor) {
        this.analyticMonitor = analyticMonitor;
    }
}
