package beldetia.marvin.modelling.linalg.internals;

/**
 * The kinds of internal coordinates.
 */
public class Internals {

    private Internals() {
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

    /**
     * Distance of atoms a and b.
     */
    public static class Bond extends InternalCoordinate {

        public Bond(int a, int b, double[] crd) {
            super(new int[] {a, b}, crd);
        }

        public int getType() {
            return BOND;
        }

        public double getValue() {
            double[] d = sub(pos(0), pos(1));
            return Math.sqrt(dot(d, d));
        }

        public BMatrixLine getBMatrixLine() {
            double[] d = sub(pos(0), pos(1));
            double r = Math.sqrt(dot(d, d));
            double[] l = new double[6];
            for (int k = 0; k < 3; k++) {
                l[k] = d[k] / r;
                l[3 + k] = -d[k] / r;
            }
            return new BMatrixLine(atoms, l);
        }
    }

    /**
     * Angle a-b-c at b, in radians.
     */
    public static class Angle extends InternalCoordinate {

        private final int type;

        public Angle(int a, int b, int c, double[] crd, boolean linear) {
            super(new int[] {a, b, c}, crd);
            type = linear ? LINEAR_ANGLE : ANGLE;
        }

        public int getType() {
            return type;
        }

        public double getValue() {
            double[] u = sub(pos(0), pos(1));
            double[] v = sub(pos(2), pos(1));
            double c = dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v));
            return Math.acos(Math.max(-1, Math.min(1, c)));
        }

        public BMatrixLine getBMatrixLine() {
            double[] u = sub(pos(0), pos(1));
            double[] v = sub(pos(2), pos(1));
            double ru = Math.sqrt(dot(u, u)), rv = Math.sqrt(dot(v, v));
            for (int k = 0; k < 3; k++) {
                u[k] /= ru;
                v[k] /= rv;
            }
            double c = Math.max(-1, Math.min(1, dot(u, v)));
            double s = Math.sqrt(1 - c * c);
            if (s < 1.e-8) {
                // linear: the derivative is not defined, take the numeric one
                return numericBMatrixLine();
            }
            double[] l = new double[9];
            for (int k = 0; k < 3; k++) {
                l[k] = (c * u[k] - v[k]) / (ru * s);
                l[6 + k] = (c * v[k] - u[k]) / (rv * s);
                l[3 + k] = -(l[k] + l[6 + k]);
            }
            return new BMatrixLine(atoms, l);
        }
    }

    /**
     * Dihedral a-b-c-d in radians, in [−π, π].
     */
    public static class Dihedral extends InternalCoordinate {

        public Dihedral(int a, int b, int c, int d, double[] crd) {
            super(new int[] {a, b, c, d}, crd);
        }

        public int getType() {
            return DIHEDRAL;
        }

        public double getValue() {
            double[] b1 = sub(pos(1), pos(0));
            double[] b2 = sub(pos(2), pos(1));
            double[] b3 = sub(pos(3), pos(2));
            double[] n1 = cross(b1, b2);
            double[] n2 = cross(b2, b3);
            double y = Math.sqrt(dot(b2, b2)) * dot(b1, n2);
            double x = dot(n1, n2);
            return Math.atan2(y, x);
        }

        public BMatrixLine getBMatrixLine() {
            double[] f = sub(pos(0), pos(1));
            double[] g = sub(pos(1), pos(2));
            double[] h = sub(pos(3), pos(2));
            double[] a = cross(f, g);
            double[] b = cross(h, g);
            double a2 = dot(a, a), b2 = dot(b, b), gl = Math.sqrt(dot(g, g));
            if (a2 < 1.e-16 || b2 < 1.e-16) {
                return numericBMatrixLine();
            }
            double fg = dot(f, g), hg = dot(h, g);
            double[] l = new double[12];
            for (int k = 0; k < 3; k++) {
                double da = -gl / a2 * a[k];
                double dd = gl / b2 * b[k];
                double db = gl / a2 * a[k] + fg / (a2 * gl) * a[k] - hg / (b2 * gl) * b[k];
                double dc = hg / (b2 * gl) * b[k] - fg / (a2 * gl) * a[k] - gl / b2 * b[k];
                l[k] = da;
                l[3 + k] = db;
                l[6 + k] = dc;
                l[9 + k] = dd;
            }
            return new BMatrixLine(atoms, l);
        }
    }

    /**
     * Wilson out-of-plane angle at the central atom b: the angle of bond b-d with the plane of
     * a, b and c, in radians.
     */
    public static class OutOfPlane extends InternalCoordinate {

        public OutOfPlane(int a, int b, int c, int d, double[] crd) {
            super(new int[] {a, b, c, d}, crd);
        }

        public int getType() {
            return OUT_OF_PLANE;
        }

        public double getValue() {
            double[] ea = sub(pos(0), pos(1));
            double[] ec = sub(pos(2), pos(1));
            double[] ed = sub(pos(3), pos(1));
            double[] n = cross(ea, ec);
            double nl = Math.sqrt(dot(n, n)), dl = Math.sqrt(dot(ed, ed));
            if (nl < 1.e-12 || dl < 1.e-12) {
                return 0;
            }
            double s = dot(n, ed) / (nl * dl);
            return Math.asin(Math.max(-1, Math.min(1, s)));
        }

        public BMatrixLine getBMatrixLine() {
            return numericBMatrixLine();
        }
    }

    /**
     * Linear combination of other internal coordinates of the same atoms' coordinates.
     */
    public static class GeneralCombinedInternal extends InternalCoordinate {

        private final InternalCoordinate[] components;
        private final double[] coefficients;

        public GeneralCombinedInternal(InternalCoordinate[] components, double[] coefficients, double[] crd) {
            super(collectAtoms(components), crd);
            this.components = components;
            this.coefficients = coefficients;
        }

        private static int[] collectAtoms(InternalCoordinate[] components) {
            java.util.TreeSet<Integer> s = new java.util.TreeSet<Integer>();
            for (InternalCoordinate c : components) {
                for (int a : c.getAtomIndeces()) {
                    s.add(a);
                }
            }
            int[] r = new int[s.size()];
            int i = 0;
            for (int a : s) {
                r[i++] = a;
            }
            return r;
        }

        public InternalCoordinate[] getComponentInternals() {
            return components;
        }

        @Override
        public void setCartesianCoordinates(double[] crd) {
            super.setCartesianCoordinates(crd);
            for (InternalCoordinate c : components) {
                c.setCartesianCoordinates(crd);
            }
        }

        public int getType() {
            return COMBINED;
        }

        public double getValue() {
            double v = 0;
            for (int i = 0; i < components.length; i++) {
                v += coefficients[i] * components[i].getValue();
            }
            return v;
        }

        public BMatrixLine getBMatrixLine() {
            double[] l = new double[atoms.length * 3];
            for (int i = 0; i < components.length; i++) {
                BMatrixLine cl = components[i].getBMatrixLine();
                int[] ca = cl.getAtomIndeces();
                double[] cv = cl.getLineArray();
                for (int j = 0; j < ca.length; j++) {
                    int p = java.util.Arrays.binarySearch(atoms, ca[j]);
                    for (int k = 0; k < 3; k++) {
                        l[3 * p + k] += coefficients[i] * cv[3 * j + k];
                    }
                }
            }
            return new BMatrixLine(atoms, l);
        }
    }
}
