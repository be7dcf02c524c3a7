package beldetia.marvin.modelling.linalg;

import java.util.BitSet;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Vector and matrix helpers on plain double arrays. A method taking a result array fills and
 * returns it, or a new array when it is null.
 */
public class JLinAlg {

    private JLinAlg() {
    }

    private static double[] res(double[] r, int n) {
        return (r == null || r.length < n) ? new double[n] : r;
    }

    /**
     * Dot product over the shorter of the two arrays.
     */
    public static double VDot(double[] a, double[] b) {
        int n = Math.min(a.length, b.length);
        double d = 0;
        for (int i = 0; i < n; i++) {
            d += a[i] * b[i];
        }
        return d;
    }

    /**
     * Dot product over the selected positions only.
     */
    public static double VDot(double[] a, double[] b, BitSet selected) {
        double d = 0;
        for (int i = selected.nextSetBit(0); i > -1 && i < a.length && i < b.length; i = selected.nextSetBit(i + 1)) {
            d += a[i] * b[i];
        }
        return d;
    }

    public static double VLength(double[] a) {
        return Math.sqrt(VDot(a, a));
    }

    /**
     * Sum of the squared differences of the two arrays.
     */
    public static double press(double[] a, double[] b) {
        double s = 0;
        int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            double d = a[i] - b[i];
            s += d * d;
        }
        return s;
    }

    public static double[] VectCopy(double[] a) {
        return a == null ? null : a.clone();
    }

    public static double[] VectCopy(double[] a, double[] ret) {
        ret = res(ret, a.length);
        System.arraycopy(a, 0, ret, 0, a.length);
        return ret;
    }

    /**
     * Copies n values of a from position ia to ret from position ir.
     */
    public static double[] VectCopy(int n, double[] a, int ia, double[] ret, int ir) {
        System.arraycopy(a, ia, ret, ir, n);
        return ret;
    }

    public static void VectClear(double[] a) {
        java.util.Arrays.fill(a, 0d);
    }

    /**
     * Returns a new array holding s times a.
     */
    public static double[] VectScale(double[] a, double s) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] * s;
        }
        return r;
    }

    /**
     * ret = a + s * b.
     */
    public static double[] VectScaleAndAdd(double[] a, double s, double[] b, double[] ret) {
        ret = res(ret, a.length);
        for (int i = 0; i < a.length; i++) {
            ret[i] = a[i] + s * b[i];
        }
        return ret;
    }

    public static double[] VectAdd(double[] a, double[] b, double[] ret) {
        ret = res(ret, a.length);
        for (int i = 0; i < a.length; i++) {
            ret[i] = a[i] + b[i];
        }
        return ret;
    }

    /**
     * ret[ir..ir+n) = a[ia..ia+n) + b[ib..ib+n).
     */
    public static double[] VectAdd(int n, double[] a, int ia, double[] b, int ib, double[] ret, int ir) {
        for (int i = 0; i < n; i++) {
            ret[ir + i] = a[ia + i] + b[ib + i];
        }
        return ret;
    }

    public static double[] vectSubtract(double[] a, double[] b) {
        return vectSubtract(a, b, (double[]) null);
    }

    public static double[] vectSubtract(double[] a, double[] b, double[] ret) {
        ret = res(ret, a.length);
        for (int i = 0; i < a.length; i++) {
            ret[i] = a[i] - b[i];
        }
        return ret;
    }

    /**
     * Difference at the selected positions; the other positions are 0.
     */
    public static double[] vectSubtract(double[] a, double[] b, BitSet selected) {
        double[] ret = new double[a.length];
        for (int i = selected.nextSetBit(0); i > -1 && i < a.length; i = selected.nextSetBit(i + 1)) {
            ret[i] = a[i] - b[i];
        }
        return ret;
    }

    /**
     * ret = m · v.
     */
    public static double[] mVMultiply(Matrix m, double[] v) {
        return mVMultiply(m, v, null);
    }

    public static double[] mVMultiply(Matrix m, double[] v, double[] ret) {
        ret = res(ret, m.nRows);
        for (int i = 0; i < m.nRows; i++) {
            double s = 0;
            for (int j = 0; j < m.nCols; j++) {
                s += m.getElement(i, j) * v[j];
            }
            ret[i] = s;
        }
        return ret;
    }

    /**
     * ret = mᵀ · v.
     */
    public static double[] mtVMultiply(Matrix m, double[] v) {
        return mtVMultiply(m, v, null);
    }

    public static double[] mtVMultiply(Matrix m, double[] v, double[] ret) {
        ret = res(ret, m.nCols);
        java.util.Arrays.fill(ret, 0, m.nCols, 0d);
        for (int i = 0; i < m.nRows; i++) {
            double vi = v[i];
            if (vi != 0) {
                for (int j = 0; j < m.nCols; j++) {
                    ret[j] += m.getElement(i, j) * vi;
                }
            }
        }
        return ret;
    }

    /**
     * c = a · bᵀ.
     */
    public static Matrix mMtMultiply(Matrix a, Matrix b, Matrix c) {
        if (c == null) {
            c = new Matrix(a.nRows, b.nRows);
        }
        for (int i = 0; i < a.nRows; i++) {
            for (int j = 0; j < b.nRows; j++) {
                if (c.isSymmetric() && j > i) {
                    continue;
                }
                double s = 0;
                for (int k = 0; k < a.nCols; k++) {
                    s += a.getElement(i, k) * b.getElement(j, k);
                }
                c.setElement(i, j, s);
            }
        }
        return c;
    }

    /**
     * Returns a · b.
     */
    public static Matrix mMMultiply(Matrix a, Matrix b) {
        Matrix c = new Matrix(a.nRows, b.nCols);
        for (int i = 0; i < a.nRows; i++) {
            for (int j = 0; j < b.nCols; j++) {
                double s = 0;
                for (int k = 0; k < a.nCols; k++) {
                    s += a.getElement(i, k) * b.getElement(k, j);
                }
                c.setElement(i, j, s);
            }
        }
        return c;
    }

    /**
     * Dense matrix. With bit TYPE_SYMMETRIC or TYPE_LOWER of the type set the matrix is symmetric
     * and only its lower triangle is held: element (i, j) and (j, i) are one value.
     */
    public static class Matrix {

        public static final int TYPE_SYMMETRIC = 1;
        public static final int TYPE_LOWER = 2;

        public int nRows;
        public int nCols;
        /**
         * Values whose magnitude is at most this count as zero in inversion and updates.
         */
        public double zeroLimit = 1.e-10d;
        /**
         * Rank found by the last inversion or diagonalization.
         */
        public int nRank;

        private final boolean symmetric;
        private final double[][] a;
        private double[] singularValues = null;

        public Matrix(int nRows, int nCols) {
            this(nRows, nCols, new BitSet());
        }

        public Matrix(int nRows, int nCols, BitSet type) {
            this.nRows = nRows;
            this.nCols = nCols;
            symmetric = type != null && (type.get(TYPE_SYMMETRIC) || type.get(TYPE_LOWER)) && nRows == nCols;
            a = new double[nRows][];
            for (int i = 0; i < nRows; i++) {
                a[i] = new double[symmetric ? i + 1 : nCols];
            }
            nRank = Math.min(nRows, nCols);
        }

        public boolean isSymmetric() {
            return symmetric;
        }

        public double getElement(int i, int j) {
            if (symmetric && j > i) {
                return a[j][i];
            }
            return a[i][j];
        }

        public void setElement(int i, int j, double v) {
            if (symmetric && j > i) {
                a[j][i] = v;
            } else {
                a[i][j] = v;
            }
        }

        /**
         * Copies row values from position offset of the array into row i.
         */
        public void setRow(int i, double[] row, int offset) {
            for (int j = 0; j < nCols && offset + j < row.length; j++) {
                setElement(i, j, row[offset + j]);
            }
        }

        /**
         * Dot product of rows i and j.
         */
        public double rowDot(int i, int j) {
            double s = 0;
            for (int k = 0; k < nCols; k++) {
                s += getElement(i, k) * getElement(j, k);
            }
            return s;
        }

        private double[][] toArray() {
            double[][] d = new double[nRows][nCols];
            for (int i = 0; i < nRows; i++) {
                for (int j = 0; j < nCols; j++) {
                    d[i][j] = getElement(i, j);
                }
            }
            return d;
        }

        /**
         * Computes the singular values and sets the rank: singular values not above zLimit
         * count as zero.
         */
        public void reDiagonalize(double zLimit) {
            singularValues = new SingularValueDecomposition(new Array2DRowRealMatrix(toArray(), false))
                    .getSingularValues();
            nRank = 0;
            for (double s : singularValues) {
                if (s > zLimit) {
                    nRank++;
                }
            }
        }

        /**
         * Pseudo-inverse with zeroLimit as the singular value threshold.
         */
        public Matrix getInverse() {
            return getInverse(zeroLimit);
        }

        /**
         * Pseudo-inverse (nCols × nRows); singular values not above zLimit are dropped, and their
         * count fixes the rank. A symmetric matrix gets the symmetric part of V·S⁻¹·Uᵀ: its U and V
         * differ by rounding at small singular values, so one triangle alone is no inverse.
         */
        public Matrix getInverse(double zLimit) {
            SingularValueDecomposition svd =
                    new SingularValueDecomposition(new Array2DRowRealMatrix(toArray(), false));
            double[] s = svd.getSingularValues();
            double[][] u = svd.getU().getData();
            double[][] v = svd.getV().getData();
            nRank = 0;
            BitSet type = new BitSet();
            if (symmetric) {
                type.set(TYPE_SYMMETRIC);
            }
            Matrix inv = new Matrix(nCols, nRows, type);
            for (int k = 0; k < s.length; k++) {
                if (s[k] <= zLimit) {
                    continue;
                }
                nRank++;
                double r = 1d / s[k];
                for (int i = 0; i < nCols; i++) {
                    for (int j = 0; j < nRows; j++) {
                        if (inv.symmetric && j > i) {
                            continue;
                        }
                        double d = symmetric ? (v[i][k] * u[j][k] + v[j][k] * u[i][k]) / 2 : v[i][k] * u[j][k];
                        inv.setElement(i, j, inv.getElement(i, j) + r * d);
                    }
                }
            }
            inv.nRank = nRank;
            return inv;
        }
    }
}
