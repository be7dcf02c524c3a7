package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * This node type is a virtual center or average center of a group of different
 * types of nodes (atoms).
 *
 */
class MultiCenterGaussian extends MolecularGaussian implements Updatable,
                                                               VanDerWaalsInterface {
    /**
     * Type of this Gaussian node.
     */
    private int type = -1;

    /**
     * Member atomic Gaussian nodes of this MultiCenterGaussian.
     */
    private AtomicGaussian[] members;

    /**
     * The first real atom's position.
     */
    private int pos = 0;

    /**
     * Van der Waals radius;
     */
    private double vanDerWaalsRadius;

    /**
     * Original atom type from molecule.
     */
    private int originalAtomType;

    /**
     * Constructor
     *
     * @param molID   Molecule ID.
     * @param p       p value.
     * @param alpha   Alpha.
     * @param members Member atomic Gaussian nodes.
     * @param type    Node type.
     * @param pos     The first real atom's position.
     */
    public MultiCenterGaussian(int molID, double p, double alpha,
                               AtomicGaussian[] members, int type, int pos) {
        // The coordinate array starts empty and update() fills it with the member average.
        // update() is final, so calling it from the constructor cannot run subclass code.
        super(molID, p, alpha, new double[3]);
        this.members = members;
        this.type = type;
        this.pos = pos;
        update();
    }

    public int getMemberCount() {
        return 1;
    }

    /**
     * Returns 1 if the given type matches this node's type according to
     * the coloring <CODE>c</CODE>, 0 otherwise.
     */
    public double getTypeScale(int type, NodeColor c) {
        // Gives no partial weights: a node either matches under coloring c (1.0) or does not
        // (0.0).
        if (c.isSameType(type, this.type)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }

    /**
     * Members are compared pairwise in array order, so the same members in a different order are
     * unequal. This takes a Node, so it overloads Object.equals rather than overriding it.
     */
    public boolean equals(Node node) {
        if (node instanceof MultiCenterGaussian) {
            MultiCenterGaussian mg = (MultiCenterGaussian) node;
            if (mg.getMembers().length == members.length) {
                for (int i = 0; i < members.length; i++) {
                    if (!members[i].equals(mg.getMembers()[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Two nodes share a member when their atom sets intersect. markAtoms clears each bitset first,
     * so fresh sets are not strictly required.
     */
    public boolean hasCommonMember(Node node) {
        BitSet tmp1 = new BitSet();
        BitSet tmp2 = new BitSet();
        node.markAtoms(tmp1);
        markAtoms(tmp2);
        tmp1.and(tmp2);
        return tmp1.cardinality() > 0;
    }

    /**
     * This is the position given at construction, not a value taken from the members.
     */
    public int getFirstAtomSeq() {
        return pos;
    }

    public int getNextAtomSeq() {
        return -1;
    }

    public boolean isRealAtom() {
        return true;
    }

    public int getType() {
        return type;
    }

    /**
     * Clears b first, so a caller may reuse one bitset, and returns that same instance.
     */
    public BitSet markAtoms(BitSet b) {
        b.clear();
        for (int i = 0; i < members.length; i++) {
            b.set(members[i].atomSeq);
        }
        return b;
    }

    public AtomicGaussian[] getMembers() {
        return members;
    }

    /**
     * Updates the coordinates to the average of the member coordinates.
     */
    public final void update() {
        // Reset before summing, so repeated calls do not build on the previous average.
        crd[0] = 0;
        crd[1] = 0;
        crd[2] = 0;
        for (int i = 0; i < members.length; i++) {
            crd[0] += members[i].crd[0];
            crd[1] += members[i].crd[1];
            crd[2] += members[i].crd[2];
        }
        crd[0] /= members.length;
        crd[1] /= members.length;
        crd[2] /= members.length;
    }

    public void setType(int t) {
        this.type = t;
    }

    public String toString() {
        String s =
                "Multicenter Gaussian Type: " + type + " " + super.toString() +
                        "\nMembers:\n";
        for (int i = 0; i < members.length; i++) {
            s += members[i].toString() + "\n";
        }
        return s;
    }

    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public void setOriginalAtomType(int originalAtomType) {
        this.originalAtomType = originalAtomType;
    }

    public boolean equalsForDisabling(Node n) {
        return false;
    }

    public boolean isSelected() {
        return true;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(double radius) {
        this.vanDerWaalsRadius = radius;
    }
}
