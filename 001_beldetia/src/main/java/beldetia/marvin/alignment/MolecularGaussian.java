package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

/**
 * A Gaussian that is a node of a molecule: one atom, a group center or a product of atoms.
 */
abstract class MolecularGaussian extends Gaussian implements Node {

    /**
     * Exponents are multiplied by this while the Gaussians are big and soft.
     */
    static final double BIG_SOFT_SCALE = 0.5;

    int molID;
    private boolean centeringMember = false;
    private double aOriginal = -1;

    MolecularGaussian(int molID, double p, double alpha, double[] crd) {
        super(p, alpha, crd);
        this.molID = molID;
    }

    MolecularGaussian() {
        super();
    }

    /**
     * Number of atoms the Gaussian stands for.
     */
    public abstract int getMemberCount();

    /**
     * Share of the Gaussian that belongs to the given type under the coloring.
     */
    public abstract double getTypeScale(int type, NodeColor c);

    /**
     * Whether an overlap with this Gaussian is to be switched off when a constraint holds node n.
     */
    public abstract boolean equalsForDisabling(Node n);

    public double getDistSQ(Node n) {
        return MolGeom.getDistSq(crd, n.getCrd());
    }

    public int getMolID() {
        return molID;
    }

    public void setMolID(int molID) {
        this.molID = molID;
    }

    public void setCenteringMember(boolean centeringMember) {
        this.centeringMember = centeringMember;
    }

    public boolean isCenteringMembers() {
        return centeringMember;
    }

    /**
     * Widens the Gaussian (smaller exponent) or gives it back its own exponent.
     */
    void bigAndSoft(boolean b) {
        if (b) {
            if (aOriginal < 0) {
                aOriginal = a;
                a = a * BIG_SOFT_SCALE;
            }
        } else if (aOriginal >= 0) {
            a = aOriginal;
            aOriginal = -1;
        }
    }
}
