package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * Searches the shortest and the longest distance two nodes of a flexible molecule can take: a
 * constraint pulls them together or pushes them apart while the dihedrals are optimized, starting
 * from the molecule's original conformation. For a rigid molecule both are the current distance.
 */
class MinMaxDistance {

    static final double WEIGHT = 1.0;
    private AlignmentMolecule am;
    private Node node1;
    private Node node2;

    void setMolecule(AlignmentMolecule am) {
        this.am = am;
    }

    void setNode1(Node n) {
        node1 = n;
    }

    void setNode2(Node n) {
        node2 = n;
    }

    /**
     * Puts the molecule back to its original conformation.
     */
    void resetMap() {
        am.resetToOriginalCoordinates();
        update();
    }

    private void update() {
        am.updateGaussianProducts();
        am.updateRingCenters();
        if (!am.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
    }

    double calcMaxDist() throws AlignmentException {
        return search(new ExpandingPotential(WEIGHT));
    }

    double calcMinDist() throws AlignmentException {
        return search(new QuadraticPotentialZeroR0(WEIGHT, 0));
    }

    private double search(PotentialFunction pot) throws AlignmentException {
        MinMaxConstraint span = new MinMaxConstraint(node1, node2, pot);
        if (am.isRigid()) {
            return span.getDist();
        }
        resetMap();
        FlexibleMolecule fm = (FlexibleMolecule) am;
        fm.addIntraMolConstr(span);
        try {
            FunctionMinMax f = new FunctionMinMax(fm, 200, -1, 0, span);
            f.reset();
            GradientOptimization gr = new GradientOptimization(f);
            gr.setMaxStepComponent(Math.PI / 4);
            gr.setGradientRMSLimit(0.01);
            gr.run();
            return span.getDist();
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new AlignmentException(e);
        } finally {
            fm.removeAllIntraMolConstr();
            resetMap();
        }
    }
}
