package beldetia.marvin.alignment;

/**
 * Rotation given by the quaternion (u, v, w, s) = u·i + v·j + w·k + s, which need not be of unit
 * length: the rotation matrix is built from it divided by its squared norm. The gradient
 * matrices hold the derivative of that rotation matrix by one parameter.
 */
class Quaternion {

    double u = 0, v = 0, w = 0, s = 1;
    private double norm2 = 1;
    private final double[][] r = new double[3][3];
    private final double[][] g = new double[3][3];

    Quaternion() {
        updateRotationMatrix();
    }

    void setParams(double u, double v, double w, double s) {
        this.u = u;
        this.v = v;
        this.w = w;
        this.s = s;
    }

    void updateNorm() {
        norm2 = u * u + v * v + w * w + s * s;
        if (norm2 == 0) {
            s = 1;
            norm2 = 1;
        }
    }

    /**
     * The unnormalized matrix M with R = M / |q|².
     */
    private double[][] m() {
        return new double[][] {
            {s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2 * (u * w + s * v)},
            {2 * (u * v + s * w), s * s - u * u + v * v - w * w, 2 * (v * w - s * u)},
            {2 * (u * w - s * v), 2 * (v * w + s * u), s * s - u * u - v * v + w * w}};
    }

    void updateRotationMatrix() {
        updateNorm();
        double[][] mm = m();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i][j] = mm[i][j] / norm2;
            }
        }
    }

    /**
     * Rotates the vector in place and returns it.
     */
    double[] rotate(double[] x) {
        double a = x[0], b = x[1], c = x[2];
        x[0] = r[0][0] * a + r[0][1] * b + r[0][2] * c;
        x[1] = r[1][0] * a + r[1][1] * b + r[1][2] * c;
        x[2] = r[2][0] * a + r[2][1] * b + r[2][2] * c;
        return x;
    }

    /**
     * g = dM/dp / |q|² − M · 2p / |q|⁴ for the parameter p with matrix derivative dm.
     */
    private void gradientMatrix(double[][] dm, double p) {
        double[][] mm = m();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                g[i][j] = dm[i][j] / norm2 - mm[i][j] * 2 * p / (norm2 * norm2);
            }
        }
    }

    void createGradientMatrixU() {
        gradientMatrix(new double[][] {{2 * u, 2 * v, 2 * w}, {2 * v, -2 * u, -2 * s}, {2 * w, 2 * s, -2 * u}}, u);
    }

    void createGradientMatrixV() {
        gradientMatrix(new double[][] {{-2 * v, 2 * u, 2 * s}, {2 * u, 2 * v, 2 * w}, {-2 * s, 2 * w, -2 * v}}, v);
    }

    void createGradientMatrixW() {
        gradientMatrix(new double[][] {{-2 * w, -2 * s, 2 * u}, {2 * s, -2 * w, 2 * v}, {2 * u, 2 * v, 2 * w}}, w);
    }

    void createGradientMatrixS() {
        gradientMatrix(new double[][] {{2 * s, -2 * w, 2 * v}, {2 * w, 2 * s, -2 * u}, {-2 * v, 2 * u, 2 * s}}, s);
    }

    /**
     * The derivative of the rotated vector by the parameter of the last gradient matrix made.
     */
    double[] dXYZdparam(double[] x) {
        return new double[] {
            g[0][0] * x[0] + g[0][1] * x[1] + g[0][2] * x[2],
            g[1][0] * x[0] + g[1][1] * x[1] + g[1][2] * x[2],
            g[2][0] * x[0] + g[2][1] * x[1] + g[2][2] * x[2]};
    }
}
