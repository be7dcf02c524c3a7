package beldetia.marvin.modelling.geom;

/**
 * Picks up to four points that span a large tetrahedron: the two most distant points, the point
 * farthest from their line and the point farthest from the plane of the three. A point that
 * cannot be found (too few points, or all on one line or plane) is -1.
 */
public class Tetrahedron {

    private static final double LIMIT = 1.e-3;

    private int a1 = -1, a2 = -1, a3 = -1, a4 = -1;

    /**
     * @param crd {x, y, z} rows
     */
    public Tetrahedron(double[][] crd) {
        int n = crd.length;
        if (n == 0) {
            return;
        }
        a1 = 0;
        a2 = n > 1 ? 1 : 0;
        double max = -1;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double d = dist2(crd[i], crd[j]);
                if (d > max) {
                    max = d;
                    a1 = i;
                    a2 = j;
                }
            }
        }
        double[] u = sub(crd[a2], crd[a1]);
        double best = LIMIT;
        for (int i = 0; i < n; i++) {
            double[] c = cross(u, sub(crd[i], crd[a1]));
            double d = Math.sqrt(dot(c, c) / Math.max(dot(u, u), 1.e-30));
            if (d > best) {
                best = d;
                a3 = i;
            }
        }
        if (a3 == -1) {
            return;
        }
        double[] normal = cross(u, sub(crd[a3], crd[a1]));
        double nl = Math.sqrt(dot(normal, normal));
        best = LIMIT;
        for (int i = 0; i < n; i++) {
            double d = Math.abs(dot(normal, sub(crd[i], crd[a1]))) / nl;
            if (d > best) {
                best = d;
                a4 = i;
            }
        }
    }

    private static double dist2(double[] a, double[] b) {
        double[] d = sub(a, b);
        return dot(d, d);
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    public int getA1() {
        return a1;
    }

    public int getA2() {
        return a2;
    }

    public int getA3() {
        return a3;
    }

    public int getA4() {
        return a4;
    }
}
