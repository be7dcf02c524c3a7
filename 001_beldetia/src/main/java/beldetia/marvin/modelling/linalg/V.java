package beldetia.marvin.modelling.linalg;

/**
 * Small helpers for 3D vectors held in double arrays.
 */
public class V {

    private V() {
    }

    public static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Scales the vector in place to unit length; a zero vector is left as it is.
     */
    public static double[] normalize(double[] a) {
        double l = Math.sqrt(dot(a, a));
        if (l > 0) {
            a[0] /= l;
            a[1] /= l;
            a[2] /= l;
        }
        return a;
    }
}
