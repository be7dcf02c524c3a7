/*
 * Holds one overlap term between two molecular Gaussians. update() forms their product Gaussian,
 * caches its signed integral as the energy and a signed derivative factor, and the getters scale
 * these by a type scale and color weight set from outside. typeScale starts at 0, so getEnergy
 * returns 0 until calcTypeScale has been called. The disabled flag lets the owner skip the term.
 */
package beldetia.marvin.alignment;

class VolumeOverlapConstraint implements Interaction {

    private final MolecularGaussian node1;
    private final MolecularGaussian node2;
    private final Gaussian prod;
    private double derivate;
    private double energy;
    private double typeScale;
    private double currentColorWeight;
    /**
     * Package-visible, so same-package code can also set it directly.
     */
    boolean disabled;

    VolumeOverlapConstraint(MolecularGaussian ag1, MolecularGaussian ag2) {
        derivate = 0;
        energy = 0;
        typeScale = 0;
        currentColorWeight = 1.0;
        disabled = false;
        prod = new Gaussian();
        node1 = ag1;
        node2 = ag2;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * This only ever sets the flag; enabling again requires setDisabled(false).
     */
    public void setDisabled(AlignmentConstraint a) {
        if (node1.equalsForDisabling(a.getNode1()) || node1.equalsForDisabling(a.getNode2())
                || node2.equalsForDisabling(a.getNode1()) || node2.equalsForDisabling(a.getNode2()) ) {
            setDisabled(true);
        }
    }

    @Override
    public void update() {
        Gaussian.productOf(node1, node2, prod);
        // x becomes (pi / a) to the power 1.5; for example, a product exponent equal to pi gives x
        // = 1.
        double x = Math.PI / prod.a;
        x = Math.sqrt(x * x * x);
        // the sign depends on the parity of the summed member counts
        double sign = -1.0;
        // Example: member counts 1 and 2 sum to 3, which is odd, so the sign stays -1.
        if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
            sign = 1.0;
        }
        derivate = -2 * (node1.a * node2.a / prod.a) * prod.p * x * sign;
        energy = prod.integral() * sign;
    }

    public void calcTypeScale(int type1, int type2, NodeColor c) {
        typeScale = node1.getTypeScale(type1, c) * node2.getTypeScale(type2, c);
    }

    public double getValue(double[] crd) {
        double sign = -1.0;
        if ((node1.getMemberCount() + node2.getMemberCount()) % 2 == 0) {
            sign = 1.0;
        }
        return prod.getValue(crd) * typeScale * currentColorWeight * sign;
    }

    @Override
    public MolecularGaussian getNode1() {
        return node1;
    }

    @Override
    public MolecularGaussian getNode2() {
        return node2;
    }

    public double getDist() {
        return Math.sqrt(getDistSQ());
    }

    public double getDistSQ() {
        return node1.getDistSQ((Gaussian) node2);
    }

    /**
     * Unlike getEnergy, this includes the color weight.
     */
    public double derivateDividedByDist() {
        return -derivate * typeScale * currentColorWeight;
    }

    /**
     * With sign +1 and a positive integral, the result is negative.
     */
    public double getEnergy() {
        return -energy * typeScale;
    }

    public void setCurrentColorWeight(double currentColorWeight) {
        this.currentColorWeight = currentColorWeight;
    }

    @Override
    public String toString() {
        // Printing calls update(), so it recomputes the product and the energy as a side effect.
        update();
        return "VolumeOverlapConstraint between: \n"
                + node1.toString() + "\n"
                + node2.toString()
                + " tscale: " + typeScale;
    }

    public double getCurrentColorWeight() {
        return currentColorWeight;
    }
}
