package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The internal coordinates of a molecule over one flat Cartesian array. run() builds them from
 * the bonds: bond lengths, bond angles, dihedrals and out-of-plane angles of three-connected
 * atoms, each kind as enabled. An angle at or above the linear limit is a linear angle (type 6)
 * and takes part in no dihedral.
 */
public class InternalCoordinateSystem {

    private Molecule mol = null;
    private double[] crd = new double[0];
    private final List<InternalCoordinate> internals = new ArrayList<InternalCoordinate>();
    private boolean bondAngleEnabled = true;
    private boolean dihedralEnabled = true;
    private boolean outOfPlaneEnabled = true;
    private boolean cosAngleEnabled = false;
    private double linearBondAngleLimit = Math.toRadians(175);

    public InternalCoordinateSystem() {
    }

    /**
     * Takes the molecule's coordinates; no internal coordinate is made before run().
     */
    public InternalCoordinateSystem(Molecule m) {
        setMolecule(m);
    }

    private void setMolecule(Molecule m) {
        mol = m;
        crd = new double[3 * m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            crd[3 * i] = a.getX();
            crd[3 * i + 1] = a.getY();
            crd[3 * i + 2] = a.getZ();
        }
    }

    /**
     * Takes the molecule and its coordinates and builds the internal coordinates.
     */
    public void setM(Molecule m) {
        setMolecule(m);
        run();
    }

    public void setBondAngleEnabled(boolean b) {
        bondAngleEnabled = b;
    }

    public void setDihedralEnabled(boolean b) {
        dihedralEnabled = b;
    }

    public void setOutOfPlaneEnabled(boolean b) {
        outOfPlaneEnabled = b;
    }

    /**
     * Angles are kept as angles; with this set the near-linear ones are also made, whose
     * derivatives are then taken numerically.
     */
    public void setCosAngleEnabled(boolean b) {
        cosAngleEnabled = b;
    }

    public void setLinearBondAngleLimit(double limit) {
        linearBondAngleLimit = limit;
    }

    /**
     * Builds the internal coordinates from the bonds of the molecule.
     */
    public void run() {
        internals.clear();
        internals.addAll(build(mol, crd, bondAngleEnabled, dihedralEnabled, outOfPlaneEnabled, linearBondAngleLimit,
                cosAngleEnabled));
    }

    private static List<InternalCoordinate> build(Molecule mol, double[] crd, boolean angles, boolean dihedrals,
            boolean oops, double linearLimit, boolean nearLinear) {
        List<InternalCoordinate> r = new ArrayList<InternalCoordinate>();
        int[][] ctab = mol.getCtab();
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            for (int j : ctab[i]) {
                if (i < j) {
                    r.add(new Internals.Bond(i, j, crd));
                }
            }
        }
        boolean[][] linear = new boolean[n][];
        if (angles) {
            for (int b = 0; b < n; b++) {
                for (int x = 0; x < ctab[b].length; x++) {
                    for (int y = x + 1; y < ctab[b].length; y++) {
                        Internals.Angle a = new Internals.Angle(ctab[b][x], b, ctab[b][y], crd, false);
                        boolean lin = a.getValue() >= linearLimit;
                        if (lin) {
                            if (!nearLinear) {
                                continue;
                            }
                            a = new Internals.Angle(ctab[b][x], b, ctab[b][y], crd, true);
                        }
                        r.add(a);
                    }
                }
            }
        }
        if (dihedrals) {
            for (int j = 0; j < n; j++) {
                for (int k : ctab[j]) {
                    if (j > k) {
                        continue;
                    }
                    for (int i : ctab[j]) {
                        if (i == k || isLinear(crd, i, j, k, linearLimit)) {
                            continue;
                        }
                        for (int l : ctab[k]) {
                            if (l == j || l == i || isLinear(crd, j, k, l, linearLimit)) {
                                continue;
                            }
                            r.add(new Internals.Dihedral(i, j, k, l, crd));
                        }
                    }
                }
            }
        }
        if (oops) {
            for (int j = 0; j < n; j++) {
                if (ctab[j].length == 3) {
                    int[] nb = ctab[j];
                    r.add(new Internals.OutOfPlane(nb[0], j, nb[1], nb[2], crd));
                    r.add(new Internals.OutOfPlane(nb[0], j, nb[2], nb[1], crd));
                    r.add(new Internals.OutOfPlane(nb[1], j, nb[2], nb[0], crd));
                }
            }
        }
        return r;
    }

    private static boolean isLinear(double[] crd, int a, int b, int c, double limit) {
        double[] u = {crd[3 * a] - crd[3 * b], crd[3 * a + 1] - crd[3 * b + 1], crd[3 * a + 2] - crd[3 * b + 2]};
        double[] v = {crd[3 * c] - crd[3 * b], crd[3 * c + 1] - crd[3 * b + 1], crd[3 * c + 2] - crd[3 * b + 2]};
        double cos = (u[0] * v[0] + u[1] * v[1] + u[2] * v[2])
                / Math.sqrt((u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]));
        return cos < -0.9999 || cos <= Math.cos(limit);
    }

    /**
     * The stiff internal coordinates of the molecule, its bond lengths and bond angles, over its
     * own coordinates: cooling motions along them leaves the torsions free.
     */
    public static InternalCoordinate[] getCoolInternals(Molecule m) {
        InternalCoordinateSystem ics = new InternalCoordinateSystem(m);
        List<InternalCoordinate> l = build(m, ics.crd, true, false, false, Math.toRadians(175), false);
        return l.toArray(new InternalCoordinate[l.size()]);
    }

    public InternalCoordinate[] getInternalCoordinates() {
        return internals.toArray(new InternalCoordinate[internals.size()]);
    }

    /**
     * Replaces the internal coordinates; they are bound to this system's Cartesian array.
     */
    public void setInternalCoordinates(InternalCoordinate[] ics) {
        internals.clear();
        for (InternalCoordinate ic : ics) {
            addInternalCoordinate(ic);
        }
    }

    public void addInternalCoordinate(InternalCoordinate ic) {
        ic.setCartesianCoordinates(crd);
        internals.add(ic);
    }

    public void removeInternalCoordinate(InternalCoordinate ic) {
        internals.remove(ic);
    }

    public InternalCoordinate[] getInternalsForType(int type) {
        List<InternalCoordinate> r = new ArrayList<InternalCoordinate>();
        for (InternalCoordinate ic : internals) {
            if (ic.getType() == type) {
                r.add(ic);
            }
        }
        return r.toArray(new InternalCoordinate[r.size()]);
    }

    /**
     * The Cartesian array the internal coordinates read; changing it moves them.
     */
    public double[] getCartesianCoordinates() {
        return crd;
    }

    /**
     * Copies the values into the Cartesian array.
     */
    public void setCartesianCoordinates(double[] c) {
        if (c == crd) {
            return;
        }
        if (c.length != crd.length) {
            crd = c.clone();
            for (InternalCoordinate ic : internals) {
                ic.setCartesianCoordinates(crd);
            }
            return;
        }
        System.arraycopy(c, 0, crd, 0, c.length);
    }

    public InternalCoordinate.BMatrixLine[] getBMatrix() {
        InternalCoordinate.BMatrixLine[] b = new InternalCoordinate.BMatrixLine[internals.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = internals.get(i).getBMatrixLine();
        }
        return b;
    }
}
