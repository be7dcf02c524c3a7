package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers for 3D vectors held in double arrays and for molecule coordinates. Methods
 * taking a result array write into it and return it.
 */
public class MolGeom {

    /**
     * Cosine magnitude from which a bond angle counts as linear (about 0.8 degrees off 180).
     */
    public static final double LINEAR_LIMIT = 0.9999;

    /**
     * Thrown when a dihedral is asked across a linear bond angle, where it is undefined.
     */
    public static class LinearBondAngleException extends Exception {

        private static final long serialVersionUID = 1L;

        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    private MolGeom() {
    }

    public static double[] arrayCopy(double[] a) {
        return a.clone();
    }

    /**
     * Copies src into dst and returns dst.
     */
    public static double[] arrayCopy(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, src.length);
        return dst;
    }

    public static double[][] arrayCopy(double[][] a) {
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] == null ? null : a[i].clone();
        }
        return r;
    }

    public static int[][] arrayCopy(int[][] a) {
        int[][] r = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] == null ? null : a[i].clone();
        }
        return r;
    }

    public static double[] minusVec(double[] a, double[] b, double[] res) {
        res[0] = a[0] - b[0];
        res[1] = a[1] - b[1];
        res[2] = a[2] - b[2];
        return res;
    }

    public static double[] plusVec(double[] a, double[] b, double[] res) {
        res[0] = a[0] + b[0];
        res[1] = a[1] + b[1];
        res[2] = a[2] + b[2];
        return res;
    }

    /**
     * Multiplies the vector in place by s.
     */
    public static double[] mul(double[] a, double s) {
        a[0] *= s;
        a[1] *= s;
        a[2] *= s;
        return a;
    }

    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Cross product a × b into res, which must not be a or b.
     */
    public static double[] getVector3D(double[] a, double[] b, double[] res) {
        double x = a[1] * b[2] - a[2] * b[1];
        double y = a[2] * b[0] - a[0] * b[2];
        double z = a[0] * b[1] - a[1] * b[0];
        res[0] = x;
        res[1] = y;
        res[2] = z;
        return res;
    }

    public static double getLength(double[] a) {
        return Math.sqrt(dot3D(a, a));
    }

    public static double getLength(double[] a, double[] b) {
        return Math.sqrt(getDistSq(a, b));
    }

    public static double getDistSq(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
        return dx * dx + dy * dy + dz * dz;
    }

    public static double cos(double x) {
        return Math.cos(x);
    }

    public static double sin(double x) {
        return Math.sin(x);
    }

    /**
     * True when a cosine of a bond angle is so close to ±1 that the angle counts as linear.
     */
    public static boolean ifLinear(double cosAngle) {
        return Math.abs(cosAngle) > LINEAR_LIMIT;
    }

    /**
     * a − b wrapped into [−π, π].
     */
    public static double dihedralDifference(double a, double b) {
        double d = a - b;
        d = Math.IEEEremainder(d, 2 * Math.PI);
        return d;
    }

    /**
     * Relative difference of two numbers: |a − b| divided by the larger magnitude (0 when both
     * are 0).
     */
    public static double doubleEquals(double a, double b) {
        double m = Math.max(Math.abs(a), Math.abs(b));
        if (m == 0) {
            return 0;
        }
        return Math.abs(a - b) / m;
    }

    /**
     * An angle in radians as degrees with two decimals.
     */
    public static String forHumans(double angle) {
        return new DecimalFormat("0.00").format(Math.toDegrees(angle));
    }

    /**
     * Bond angle a-b-c in radians from coordinate rows.
     */
    public static double getAngle(int a, int b, int c, double[][] crd) {
        double[] u = minusVec(crd[a], crd[b], new double[3]);
        double[] v = minusVec(crd[c], crd[b], new double[3]);
        double cos = dot3D(u, v) / (getLength(u) * getLength(v));
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /**
     * Dihedral a-b-c-d in radians, in [−π, π], or in [0, 2π) when positive is set.
     */
    public static double getDihedral(int a, int b, int c, int d, double[][] crd, boolean positive) {
        double[] b1 = minusVec(crd[b], crd[a], new double[3]);
        double[] b2 = minusVec(crd[c], crd[b], new double[3]);
        double[] b3 = minusVec(crd[d], crd[c], new double[3]);
        double[] n1 = getVector3D(b1, b2, new double[3]);
        double[] n2 = getVector3D(b2, b3, new double[3]);
        double y = getLength(b2) * dot3D(b1, n2);
        double x = dot3D(n1, n2);
        double phi = Math.atan2(y, x);
        if (positive && phi < 0) {
            phi += 2 * Math.PI;
        }
        return phi;
    }

    /**
     * One {x, y, z} row per atom.
     */
    public static double[][] getCoordniates(Molecule m) {
        double[][] crd = new double[m.getAtomCount()][];
        for (int i = 0; i < crd.length; i++) {
            MolAtom a = m.getAtom(i);
            crd[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return crd;
    }

    /**
     * Writes the rows into the atoms (the first min(rows, atoms) of them) and returns m.
     */
    public static Molecule putCoordinates(Molecule m, double[][] crd) {
        int n = Math.min(m.getAtomCount(), crd.length);
        for (int i = 0; i < n; i++) {
            m.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
        }
        return m;
    }

    /**
     * Moves the rows so that their mean is the origin.
     */
    public static double[][] center(double[][] crd) {
        if (crd.length == 0) {
            return crd;
        }
        double[] c = new double[3];
        for (double[] p : crd) {
            plusVec(c, p, c);
        }
        mul(c, 1.0 / crd.length);
        for (double[] p : crd) {
            minusVec(p, c, p);
        }
        return crd;
    }

    /**
     * Removes the lone pair pseudo atoms (atomic number MolAtom.LP).
     */
    public static void removeLonePairs(Molecule m) {
        for (int i = m.getAtomCount() - 1; i >= 0; i--) {
            if (m.getAtom(i).getAtno() == MolAtom.LP) {
                m.removeAtom(i);
            }
        }
    }

    /**
     * Makes the implicit hydrogens explicit and places them in 3D: at 1.09 Å (or the bond length
     * of the element pair scaled alike) from their heavy atom, pointing away from its other
     * neighbours and spread around it.
     */
    public static void addHydrogens3D(Molecule m) throws GradientOptimization.GradientOptimizationException {
        int before = m.getAtomCount();
        m.hydrogenize(true);
        int[][] ctab = m.getCtab();
        for (int i = 0; i < before; i++) {
            List<Integer> hs = new ArrayList<Integer>();
            List<Integer> others = new ArrayList<Integer>();
            for (int j : ctab[i]) {
                if (j >= before) {
                    hs.add(j);
                } else {
                    others.add(j);
                }
            }
            if (hs.isEmpty()) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            double[] c = {a.getX(), a.getY(), a.getZ()};
            boolean linear = false;
            int doubles = 0;
            for (int b = 0; b < a.getBondCount(); b++) {
                int t = a.getBond(b).getType();
                linear |= t == 3;
                doubles += t == 2 ? 1 : 0;
            }
            double[][] dirs = hydrogenDirections(m, c, others, hs.size(), linear || doubles > 1);
            for (int k = 0; k < hs.size(); k++) {
                double[] p = plusVec(c, mul(dirs[k], 1.09), new double[3]);
                m.getAtom(hs.get(k)).setXYZ(p[0], p[1], p[2]);
            }
        }
        m.setDim(3);
    }

    /**
     * Unit directions for count new substituents around an atom at c with the given neighbours:
     * tetrahedral when the atom will have four neighbours, trigonal with three, bent (109.5°)
     * for a single new one on a two-connected atom that is not linear.
     */
    private static double[][] hydrogenDirections(Molecule m, double[] c, List<Integer> others, int count, boolean linear) {
        List<double[]> units = new ArrayList<double[]>();
        double[] sum = new double[3];
        for (int o : others) {
            MolAtom b = m.getAtom(o);
            double[] u = minusVec(new double[] {b.getX(), b.getY(), b.getZ()}, c, new double[3]);
            double l = getLength(u);
            if (l > 1e-6) {
                mul(u, 1 / l);
                plusVec(sum, u, sum);
                units.add(u);
            }
        }
        // main axis: away from the existing neighbours
        double[] axis = mul(sum.clone(), -1);
        if (getLength(axis) < 1e-6) {
            axis = units.isEmpty() ? new double[] {1, 0, 0} : mul(units.get(0).clone(), -1);
        }
        mul(axis, 1 / getLength(axis));
        double[] perp;
        if (units.size() >= 2) {
            perp = getVector3D(units.get(0), units.get(1), new double[3]);
        } else {
            perp = getVector3D(axis, Math.abs(axis[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0},
                    new double[3]);
        }
        if (getLength(perp) < 1e-6) {
            perp = getVector3D(axis, Math.abs(axis[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0},
                    new double[3]);
        }
        mul(perp, 1 / getLength(perp));
        double[] perp2 = getVector3D(axis, perp, new double[3]);
        int total = units.size() + count;
        double[][] dirs = new double[count][];
        double opening;
        if (count == 1) {
            opening = total == 2 && !linear ? Math.toRadians(180 - 109.47) : 0;
        } else if (count == 2) {
            opening = total >= 4 ? Math.toRadians(109.47 / 2) : total == 3 ? Math.toRadians(60) : Math.PI / 2;
        } else if (count == 3) {
            opening = total >= 4 ? Math.toRadians(180 - 109.47) : Math.PI / 2;
        } else {
            opening = Math.toRadians(180 - 109.47);
        }
        for (int k = 0; k < count; k++) {
            double phi = 2 * Math.PI * k / Math.min(count, 3);
            double[] d = new double[3];
            double ca = Math.cos(opening), sa = Math.sin(opening);
            if (count == 4 && k == 3) {
                dirs[k] = axis.clone();
                continue;
            }
            for (int x = 0; x < 3; x++) {
                d[x] = ca * (count == 4 ? -axis[x] : axis[x]) + sa * (Math.cos(phi) * perp[x] + Math.sin(phi) * perp2[x]);
            }
            dirs[k] = d;
        }
        return dirs;
    }

    /**
     * Reads every molecule of a file.
     */
    public static Molecule[] readMols(String fileName) throws IOException {
        MolImporter mi = new MolImporter(fileName);
        List<Molecule> list = new ArrayList<Molecule>();
        try {
            Molecule m;
            while ((m = mi.read()) != null) {
                list.add(m);
            }
        } finally {
            mi.close();
        }
        return list.toArray(new Molecule[list.size()]);
    }

    /**
     * The fragments of the molecule as separate molecules.
     */
    public static Molecule[] breakMol(Molecule m) {
        return m.convertToFrags();
    }

    /**
     * Writes the molecule to a file in the format its extension names; failures are printed.
     */
    public static void writeMol(Molecule m, String fileName) {
        String fmt = fileName.substring(fileName.lastIndexOf('.') + 1);
        try {
            MolExporter me = new MolExporter(fileName, fmt);
            try {
                me.write(m);
            } finally {
                me.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
