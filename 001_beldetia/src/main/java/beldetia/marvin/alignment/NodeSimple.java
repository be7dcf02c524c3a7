package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.util.BitSet;

/**
 * A node that represents a single atom.
 *
 */
class NodeSimple implements Node, VanDerWaalsInterface {
    /**
     * Coordinates.
     */
    private double[] crd;

    /**
     * Molecule ID.
     */
    private int molID;

    /**
     * Sequential number of corresponding atoms.
     */
    private int nodeSeq;

    /**
     * Atom type.
     */
    private int type;

    /**
     * Original atom type from molecule.
     */
    private int originalAtomType;

    /**
     * Van der Waals radius.
     */
    private double vanDerWaalsRadius;

    /**
     * Centering member.
     */
    private boolean centeringMember = false;

    /**
     * Constructor.
     *
     * @param molID  Molecule ID.
     * @param nodeSeq  Atom's list seq number.
     * @param crd    Coordinate array.
     * @param type   Atom type.
     * @param originalAtomType Original atom type from molecule.
     */
    public NodeSimple(int molID, int nodeSeq, double[] crd, int type,
                      int originalAtomType) {
        super();
        // The caller's array is kept as given, so later writes to it move this node.
        this.crd = crd;
        this.molID = molID;
        this.nodeSeq = nodeSeq;
        this.type = type;
    this.originalAtomType = originalAtomType;
    }

    public double[] getCrd() {
        return this.crd;
    }

    public String toString() {
        return "molID: " + molID + " nodeSeq: " + nodeSeq;
    }

    /**
     * Squared distance, so no square root is taken.
     */
    public double getDistSQ(Node n) {
        return MolGeom.getDistSq(this.crd, n.getCrd());
    }

    public int getMolID() {
        return molID;
    }

    /**
     * Identity is the molecule ID plus the node sequence; coordinates and type are ignored.
     */
    public boolean equals(Node node) {
        return node instanceof NodeSimple &&
                ((NodeSimple) node).nodeSeq == this.nodeSeq &&
                this.molID == node.getMolID();
    }

    public boolean isRealAtom() {
        return true;
    }

    public int getFirstAtomSeq() {
        return nodeSeq;
    }

    /**
     * For convenience only, will not throw an exception, returning -1 instead.
     */
    public int getNextAtomSeq() {
        return -1;
    }

    public int getType() {
        return type;
    }

    /**
     * A single atom shares a member only with an equal NodeSimple.
     */
    public boolean hasCommonMember(Node node) {
        return this.equals(node);
    }

    /**
     * Never selected, so NodeList.getSelectedNodes leaves these nodes out.
     */
    public boolean isSelected() {
        return false;
    }

    /**
     * Clears b first and then marks only this node's own sequence number.
     */
    public BitSet markAtoms(BitSet b) {
        b.clear();
        b.set(this.nodeSeq, true);
        return b;
    }

    public void setType(int t) {
        this.type = t;
    }

    public void setMolID(int molID) {
        this.molID = molID;
    }

    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(double radius) {
        this.vanDerWaalsRadius = radius;
    }

    public void setCenteringMember(boolean centering_member) {
        this.centeringMember = centering_member;
    }

    public boolean isCenteringMembers() {
        return centeringMember;
    }
}
