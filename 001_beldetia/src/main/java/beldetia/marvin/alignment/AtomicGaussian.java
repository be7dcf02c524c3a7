package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * An atomic Node with 3d surrounding.
 */
class AtomicGaussian extends MolecularGaussian implements Node,VanDerWaalsInterface {

    /** The atom's seq id. */
    int atomSeq;

    /**
     * type is the colored type compared in getTypeScale and can be changed through setType;
     * originalAtomType keeps the element type given at construction.
     */
    int type = -1;
    private int originalAtomType;

    /**
     * The radius if the atom had a van der wals shell.
     */
    private double vanDerWaalsRadius;

    /**
     * Whether this node is selected.
     */
    private boolean selected;

    /**
     * AtomicGaussian has its original atom type, and a colored type, represented by
     * NodeColor
     *
     * @param p The height
     * @param alpha The exp component
     * @param crd The coordinates
     * @param atomSeq The atom's unique atomSeq id in the molecule.
     * @param molID  The id of the molecule in the alignment.
     * @param type The type of the node
     * @param originalAtomType  The original element type of the atom.
     */
    public AtomicGaussian(double p, double alpha, double crd[], int atomSeq, int molID, int type, int originalAtomType) {
        super(molID, p, alpha, crd);
        this.type = type;
        this.atomSeq = atomSeq;
        this.originalAtomType=originalAtomType;
        selected = false;
    }

    public int getMemberCount() {
        return 1;
    }

    public String toString() {
        return "AtomicGaussian MolID: " + molID + " members: " + atomSeq + " type: " + type + super.toString();
    }

    public int getType() {
        return type;
    }

    /**
     * This overloads rather than overrides Object.equals, so calls through an Object reference do
     * not reach it. Two nodes are equal when both are AtomicGaussian with the same molID and
     * atomSeq.
     */
    public boolean equals(Node al) {
        if (!(al instanceof AtomicGaussian)) {
            return false;
        }
        if (al.getMolID() != this.molID) {
            return false;
        }
        AtomicGaussian other = (AtomicGaussian) al;
        if (atomSeq == other.atomSeq) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isRealAtom(){
        return true;
    }

    public int getFirstAtomSeq(){
        return atomSeq;
    }

    /**
     * -1 means there is no further member, since this node covers exactly one atom.
     */
    public int getNextAtomSeq(){
        return -1;
    }

    public boolean hasCommonMember(Node node) {
        // Always throws IllegalStateException.
        throw new IllegalStateException();
    }

    public BitSet markAtoms(BitSet b) {
        // Clears the set first, so the returned instance holds only this atom's bit.
        b.clear();
        b.set(getFirstAtomSeq(), true);
        return b;
    }

    public double getTypeScale(int type, NodeColor c) {
        // The scale is all or nothing: 1.0 when NodeColor treats the types as the same, otherwise
        // 0.0.
        if(c.isSameType(type, this.type)){
            return 1.0;
        }
        return 0.0;
    }

    public void setType(int t) {
        type = t;
    }

    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(double radius) {
        vanDerWaalsRadius = radius;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean equalsForDisabling(Node n) {
        return equals(n);        
    }    
}
