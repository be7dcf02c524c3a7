package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Molar refractivity (cm³/mol) as a sum of atomic increments, with the classical atomic
 * refractions of the sodium D line (Eisenlohr; Vogel): C 2.418, H 1.100, hydroxyl O 1.525, ether
 * O 1.643, carbonyl O 2.211, primary, secondary and tertiary amine N 2.322, 2.499 and 2.840,
 * nitrile N 3.118, F 0.95, Cl 5.967, Br 8.865, I 13.900, thiol S 7.69, sulfide S 7.97, and the
 * increments 1.733 of a C=C double and 2.398 of a C≡C triple bond, shared by the two atoms (aromatic
 * bonds are taken in their Kekulé form). The increment of an atom holds its own refraction
 * and its share of the bond increments; its hydrogens are counted apart.
 * <p>
 * An atom of another element, a query atom or a pseudo atom makes the structure inconsistent:
 * getCriticalErrorFlag then answers true and no result is given.
 */
public class Refractivity {

    static final double H = 1.100;
    static final double C = 2.418;
    static final double DOUBLE_BOND = 1.733;
    static final double TRIPLE_BOND = 2.398;

    private Molecule mol = null;
    /**
     * Per atom {atom + hydrogen increment, atom increment, hydrogen increment}.
     */
    private double[][] increments = new double[0][];
    private double refractivity = Double.NaN;
    private boolean criticalError = false;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        increments = new double[0][];
        refractivity = Double.NaN;
        criticalError = false;
    }

    /**
     * Computes the increments and their sum.
     */
    public void calcAtomicRefrac() {
        criticalError = false;
        Molecule m = mol.cloneMolecule();
        m.dearomatize();
        int n = m.getAtomCount();
        increments = new double[n][];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            double own = atomRefraction(a);
            if (Double.isNaN(own)) {
                criticalError = true;
                refractivity = Double.NaN;
                return;
            }
            double hInc = H * a.getImplicitHcount();
            double atomInc = own + bondShare(a);
            increments[i] = new double[] {atomInc + hInc, atomInc, hInc};
            sum += atomInc + hInc;
        }
        refractivity = sum;
    }

    /**
     * Half of the multiple bond increments of the carbon-carbon bonds of the atom.
     */
    private static double bondShare(MolAtom a) {
        if (a.getAtno() != 6) {
            return 0;
        }
        double s = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getOtherAtom(a).getAtno() != 6) {
                continue;
            }
            int t = b.getType();
            if (t == MolBond.DOUBLE) {
                s += DOUBLE_BOND / 2;
            } else if (t == MolBond.TRIPLE) {
                s += TRIPLE_BOND / 2;
            } else if (t == MolBond.AROMATIC) {
                s += DOUBLE_BOND / 4;
            }
        }
        return s;
    }

    private static int hydrogens(MolAtom a) {
        int h = a.getImplicitHcount();
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    private static int heavyNeighbours(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() != 1) {
                n++;
            }
        }
        return n;
    }

    private static boolean hasBond(MolAtom a, int type) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * The atom's own refraction, NaN for an element without one.
     */
    private static double atomRefraction(MolAtom a) {
        if (a.isQuery() || a.isPseudo()) {
            return Double.NaN;
        }
        switch (a.getAtno()) {
            case 1:
                return H;
            case 6:
                return C;
            case 7:
                if (hasBond(a, MolBond.TRIPLE)) {
                    return 3.118;
                }
                int hn = hydrogens(a);
                return hn >= 2 ? 2.322 : hn == 1 ? 2.499 : 2.840;
            case 8:
                if (hasBond(a, MolBond.DOUBLE)) {
                    return 2.211;
                }
                return hydrogens(a) > 0 ? 1.525 : heavyNeighbours(a) >= 2 ? 1.643 : 2.211;
            case 9:
                return 0.95;
            case 16:
                return hydrogens(a) > 0 ? 7.69 : 7.97;
            case 17:
                return 5.967;
            case 35:
                return 8.865;
            case 53:
                return 13.900;
            default:
                return Double.NaN;
        }
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    public double getRefractivity() {
        return refractivity;
    }

    /**
     * {atom + hydrogen increment, atom increment, hydrogen increment} of the atom.
     */
    public double[] getAtomRefracIncrement(int index) {
        return increments[index];
    }
}
