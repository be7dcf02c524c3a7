package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * Product of the Gaussians of several atoms of one molecule, a term of the inclusion-exclusion
 * sum of the molecular volume: node1 is the product of all members but the last, node2 that last
 * member. The term counts with sign (−1)^(members+1), times mmsign; its energy and its distance
 * derivative are taken at the last update.
 */
class MolecularGaussianProduct extends MolecularGaussian implements Interaction, Updatable {

    /**
     * Products whose prefactor falls below this at creation are not made.
     */
    static final double P_LIMIT = 1.e-6;

    MolecularGaussian node1;
    MolecularGaussian node2;
    BitSet members;
    double derivateDivDist;
    double signedIntegral;
    double mmsign = 1.0;
    private int[] possibleTypes = new int[0];
    private double[] typeScales = new double[0];
    private transient int nextMember = -1;

    /**
     * Product of g1 and g2; members are the union of theirs unless given.
     */
    MolecularGaussianProduct(MolecularGaussian g1, MolecularGaussian g2, BitSet members) {
        super();
        node1 = g1;
        node2 = g2;
        molID = g1.getMolID();
        if (members == null) {
            members = g1.markAtoms(new BitSet());
            members.or(g2.markAtoms(new BitSet()));
        }
        this.members = members;
        update();
    }

    /**
     * The product of atom a with mg, or null when a is a member of mg already or the product is
     * negligible.
     */
    static MolecularGaussianProduct create(AtomicGaussian a, MolecularGaussian mg) {
        BitSet b = mg.markAtoms(new BitSet());
        if (b.get(a.getFirstAtomSeq()) || a.getMolID() != mg.getMolID()) {
            return null;
        }
        MolecularGaussianProduct p = new MolecularGaussianProduct(mg, a, null);
        if (p.p < P_LIMIT * a.p) {
            return null;
        }
        return p;
    }

    public final void update() {
        double rSQ = Gaussian.productOf(node1, node2, this);
        double x = Math.PI / a;
        double integral = p * Math.sqrt(x * x * x);
        double sign = (getMemberCount() % 2 == 0) ? -1.0 : 1.0;
        signedIntegral = integral * sign * mmsign;
        derivateDivDist = -2 * (node1.a * node2.a / a) * integral * sign * mmsign;
    }

    public int getMemberCount() {
        return members.cardinality();
    }

    public MolecularGaussian getNode1() {
        return node1;
    }

    public MolecularGaussian getNode2() {
        return node2;
    }

    public double derivateDividedByDist() {
        return derivateDivDist;
    }

    public double getEnergy() {
        return signedIntegral;
    }

    void setMmsign(double mmsign) {
        this.mmsign = mmsign;
        update();
    }

    void setPossibleTypes(int[] possibleTypes) {
        this.possibleTypes = possibleTypes;
    }

    void setTypeScales(double[] typeScales) {
        this.typeScales = typeScales;
    }

    public double getTypeScale(int type, NodeColor c) {
        for (int i = 0; i < possibleTypes.length; i++) {
            if (c.isSameType(possibleTypes[i], type)) {
                return typeScales[i];
            }
        }
        return 0.0;
    }

    public boolean equals(Node n) {
        return n instanceof MolecularGaussianProduct && n.getMolID() == molID
                && ((MolecularGaussianProduct) n).members.equals(members);
    }

    public boolean equalsForDisabling(Node n) {
        return n.getMolID() == molID && hasCommonMember(n);
    }

    public boolean isRealAtom() {
        return false;
    }

    public int getFirstAtomSeq() {
        nextMember = members.nextSetBit(0);
        return nextMember;
    }

    public int getNextAtomSeq() {
        if (nextMember < 0) {
            return -1;
        }
        nextMember = members.nextSetBit(nextMember + 1);
        return nextMember;
    }

    public int getType() {
        return -1;
    }

    public void setType(int t) {
    }

    public boolean hasCommonMember(Node n) {
        return members.intersects(n.markAtoms(new BitSet()));
    }

    public boolean isSelected() {
        return false;
    }

    public BitSet markAtoms(BitSet b) {
        b.clear();
        b.or(members);
        return b;
    }

    public int getOriginalAtomType() {
        return 0;
    }

    @Override
    public String toString() {
        return "MolecularGaussianProduct MolID: " + molID + " members: " + members + super.toString();
    }
}
