package beldetia.marvin.modelling.linalg;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

/**
 * Least-squares superposition of coordinate sets onto a reference with the quaternion method:
 * the best rotation is the eigenvector of the largest eigenvalue of a 4 × 4 matrix built from
 * the centred point pairs.
 */
public class JQuatFit {

    private final double[][] ref;
    private double[] rotationQuaternion = null;

    /**
     * @param ref reference coordinates, one {x, y, z} row per point
     */
    public JQuatFit(double[][] ref) {
        this.ref = ref;
    }

    /**
     * Moves coords onto the reference: matches[0][k] is a reference point and matches[1][k] the
     * point of coords paired with it. All points of coords are moved.
     *
     * @return the root mean square deviation of the paired points after the fit
     */
    public double quatfit(double[][] coords, int[][] matches) {
        int n = matches[0].length;
        double[] cr = new double[3];
        double[] cc = new double[3];
        for (int k = 0; k < n; k++) {
            for (int d = 0; d < 3; d++) {
                cr[d] += ref[matches[0][k]][d] / n;
                cc[d] += coords[matches[1][k]][d] / n;
            }
        }
        double[][] r = new double[3][3];
        for (int k = 0; k < n; k++) {
            double[] a = coords[matches[1][k]];
            double[] b = ref[matches[0][k]];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    r[i][j] += (a[i] - cc[i]) * (b[j] - cr[j]);
                }
            }
        }
        double[][] f = new double[4][4];
        f[0][0] = r[0][0] + r[1][1] + r[2][2];
        f[1][1] = r[0][0] - r[1][1] - r[2][2];
        f[2][2] = -r[0][0] + r[1][1] - r[2][2];
        f[3][3] = -r[0][0] - r[1][1] + r[2][2];
        f[0][1] = f[1][0] = r[1][2] - r[2][1];
        f[0][2] = f[2][0] = r[2][0] - r[0][2];
        f[0][3] = f[3][0] = r[0][1] - r[1][0];
        f[1][2] = f[2][1] = r[0][1] + r[1][0];
        f[1][3] = f[3][1] = r[0][2] + r[2][0];
        f[2][3] = f[3][2] = r[1][2] + r[2][1];
        EigenDecomposition e = new EigenDecomposition(new Array2DRowRealMatrix(f, false));
        double[] ev = e.getRealEigenvalues();
        int best = 0;
        for (int i = 1; i < ev.length; i++) {
            if (ev[i] > ev[best]) {
                best = i;
            }
        }
        double[] q = e.getEigenvector(best).toArray();
        rotationQuaternion = q;
        double[][] rot = rotationMatrix(q);
        for (double[] p : coords) {
            double x = p[0] - cc[0], y = p[1] - cc[1], z = p[2] - cc[2];
            for (int i = 0; i < 3; i++) {
                p[i] = rot[i][0] * x + rot[i][1] * y + rot[i][2] * z + cr[i];
            }
        }
        double s = 0;
        for (int k = 0; k < n; k++) {
            double[] a = coords[matches[1][k]];
            double[] b = ref[matches[0][k]];
            for (int d = 0; d < 3; d++) {
                s += (a[d] - b[d]) * (a[d] - b[d]);
            }
        }
        return n == 0 ? 0 : Math.sqrt(s / n);
    }

    /**
     * The unit quaternion {w, x, y, z} of the last fit, or null before the first.
     */
    public double[] getRotationQuaternion() {
        return rotationQuaternion;
    }

    /**
     * Rotation matrix of the unit quaternion {w, x, y, z}.
     */
    public static double[][] rotationMatrix(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        return new double[][] {
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
    }
}
