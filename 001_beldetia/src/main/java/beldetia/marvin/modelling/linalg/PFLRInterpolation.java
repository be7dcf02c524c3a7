package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Interpolation of a point from its neighbours: finds the weights c for which the weighted sum of
 * the subspace vectors lies closest to the point. Only the selected positions of
 * the vectors take part (all positions when no selection is set).
 */
public class PFLRInterpolation {

    private double[][] subspaceVectors = null;
    private BitSet selection = null;
    private boolean useCenter = false;

    public PFLRInterpolation() {
    }

    public PFLRInterpolation(double[][] subspaceVectors) {
        this.subspaceVectors = subspaceVectors;
    }

    public void setSubspaceVectors(double[][] subspaceVectors) {
        this.subspaceVectors = subspaceVectors;
    }

    public void setSelection(BitSet selection) {
        this.selection = selection;
    }

    /**
     * When set, the weights are bound to sum to 1, i.e. the point is interpolated around the mean
     * of the vectors.
     */
    public void setUseCenter(boolean useCenter) {
        this.useCenter = useCenter;
    }

    /**
     * Returns one weight per subspace vector: with useCenter the weights sum to 1 (the point is
     * placed relative to the mean of the vectors), else they are the plain least-squares weights.
     */
    public double[] getCoefficients(double[] x) {
        int k = subspaceVectors.length;
        int[] dims = dimensions(x.length);
        if (!useCenter) {
            double[][] a = new double[dims.length][k];
            double[] b = new double[dims.length];
            for (int r = 0; r < dims.length; r++) {
                b[r] = x[dims[r]];
                for (int j = 0; j < k; j++) {
                    a[r][j] = subspaceVectors[j][dims[r]];
                }
            }
            return leastSquares(a, b, k);
        }
        // c = 1/k + sum of t_j (e_j - e_last): the weights keep summing to 1
        double[] center = new double[x.length];
        for (double[] v : subspaceVectors) {
            for (int d : dims) {
                center[d] += v[d] / k;
            }
        }
        double[][] a = new double[dims.length][k - 1];
        double[] b = new double[dims.length];
        for (int r = 0; r < dims.length; r++) {
            int d = dims[r];
            b[r] = x[d] - center[d];
            for (int j = 0; j < k - 1; j++) {
                a[r][j] = subspaceVectors[j][d] - subspaceVectors[k - 1][d];
            }
        }
        double[] t = leastSquares(a, b, k - 1);
        double[] c = new double[k];
        double sum = 0;
        for (int j = 0; j < k - 1; j++) {
            c[j] = 1d / k + t[j];
            sum += t[j];
        }
        c[k - 1] = 1d / k - sum;
        return c;
    }

    private static double[] leastSquares(double[][] a, double[] b, int n) {
        if (a.length == 0 || n == 0) {
            return new double[n];
        }
        SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(a, false));
        return svd.getSolver().solve(new ArrayRealVector(b, false)).toArray();
    }

    private int[] dimensions(int n) {
        if (selection == null) {
            int[] all = new int[n];
            for (int i = 0; i < n; i++) {
                all[i] = i;
            }
            return all;
        }
        int[] sel = new int[selection.cardinality()];
        int j = 0;
        for (int i = selection.nextSetBit(0); i > -1 && j < sel.length; i = selection.nextSetBit(i + 1)) {
            if (i < n) {
                sel[j++] = i;
            }
        }
        return java.util.Arrays.copyOf(sel, j);
    }
}
