package beldetia.marvin.alignment;

/**
 * Rotation about x by ax, then about y by ay, then about z by az.
 */
class EulerRotate implements RotationByAngles {

    private final double[][] m = new double[3][3];

    EulerRotate() {
        setEulerXYZ(0, 0, 0);
    }

    public void setEulerXYZ(double ax, double ay, double az) {
        double cx = Math.cos(ax), sx = Math.sin(ax);
        double cy = Math.cos(ay), sy = Math.sin(ay);
        double cz = Math.cos(az), sz = Math.sin(az);
        // Rz · Ry · Rx
        m[0][0] = cz * cy;
        m[0][1] = cz * sy * sx - sz * cx;
        m[0][2] = cz * sy * cx + sz * sx;
        m[1][0] = sz * cy;
        m[1][1] = sz * sy * sx + cz * cx;
        m[1][2] = sz * sy * cx - cz * sx;
        m[2][0] = -sy;
        m[2][1] = cy * sx;
        m[2][2] = cy * cx;
    }

    public double[] rotate(double[] x) {
        double a = x[0], b = x[1], c = x[2];
        x[0] = m[0][0] * a + m[0][1] * b + m[0][2] * c;
        x[1] = m[1][0] * a + m[1][1] * b + m[1][2] * c;
        x[2] = m[2][0] * a + m[2][1] * b + m[2][2] * c;
        return x;
    }
}
