package beldetia.marvin.modelling.linalg.internals;

import java.io.Serializable;

/**
 * An internal coordinate (bond length, bond angle, dihedral, out-of-plane angle …) of some atoms,
 * computed from a flat Cartesian array (x, y, z of atom i at 3i .. 3i+2) that it shares with its
 * coordinate system. Lengths are in Å, angles in radians.
 */
public abstract class InternalCoordinate implements Serializable {

    public static final int BOND = 1;
    public static final int ANGLE = 2;
    public static final int DIHEDRAL = 3;
    public static final int OUT_OF_PLANE = 4;
    public static final int LINEAR_ANGLE = 6;
    public static final int COMBINED = 8;

    protected int[] atoms;
    protected double[] crd;

    protected InternalCoordinate(int[] atoms, double[] crd) {
        this.atoms = atoms;
        this.crd = crd;
    }

    public int[] getAtomIndeces() {
        return atoms;
    }

    public double[] getCartesianCoordinates() {
        return crd;
    }

    public void setCartesianCoordinates(double[] crd) {
        this.crd = crd;
    }

    public abstract int getType();

    public abstract double getValue();

    /**
     * The derivatives of the value by the coordinates of the coordinate's atoms.
     */
    public abstract BMatrixLine getBMatrixLine();

    protected double[] pos(int i) {
        int a = atoms[i] * 3;
        return new double[] {crd[a], crd[a + 1], crd[a + 2]};
    }

    /**
     * Central difference derivatives of the value by each Cartesian coordinate of the atoms.
     */
    protected BMatrixLine numericBMatrixLine() {
        double h = 1.e-6;
        double[] line = new double[atoms.length * 3];
        for (int i = 0; i < atoms.length; i++) {
            for (int k = 0; k < 3; k++) {
                int c = atoms[i] * 3 + k;
                double save = crd[c];
                crd[c] = save + h;
                double f1 = getValue();
                crd[c] = save - h;
                double f2 = getValue();
                crd[c] = save;
                double d = f1 - f2;
                if (getType() == DIHEDRAL) {
                    d = Math.IEEEremainder(d, 2 * Math.PI);
                }
                line[3 * i + k] = d / (2 * h);
            }
        }
        return new BMatrixLine(atoms, line);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + java.util.Arrays.toString(atoms) + " = " + getValue();
    }

    /**
     * One row of the Wilson B matrix: three derivatives for each atom, in the order of the atom
     * indices.
     */
    public static class BMatrixLine implements Serializable {

        private final int[] atoms;
        private final double[] line;

        public BMatrixLine(int[] atoms, double[] line) {
            this.atoms = atoms;
            this.line = line;
        }

        public int[] getAtomIndeces() {
            return atoms;
        }

        public double[] getLineArray() {
            return line;
        }
    }
}
