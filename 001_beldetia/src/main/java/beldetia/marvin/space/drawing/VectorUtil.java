package beldetia.marvin.space.drawing;

/**
 * Small vector helpers of the drawing code.
 */
public class VectorUtil {

    private VectorUtil() {
    }

    public static double RadToDeg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    /**
     * The angle (radians) between two unit vectors.
     */
    public static double DotRad(double[] a, double[] b) {
        double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        return Math.acos(Math.max(-1, Math.min(1, d)));
    }

    public static double[] Cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Scales the vector in place to unit length (a zero vector stays as it is).
     */
    public static double[] Normalize(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        if (l > 0) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
        return a;
    }
}
