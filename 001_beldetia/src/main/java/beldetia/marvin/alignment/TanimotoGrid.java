/*
 * Scores the overlap of two molecules as a Tanimoto ratio: the pair's overlap divided by the sum
 * of each molecule's self-overlap minus that overlap. Two extra self-overlap grids supply the
 * self-overlap terms.
 */
package beldetia.marvin.alignment;

class TanimotoGrid extends VolumeOverlapGrid {
    private VolumeOverlapGrid vg1; // overlap of first molecule with itself
    private VolumeOverlapGrid vg2; // overlap of second molecule with itself

    TanimotoGrid(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        super(am1, am2);
        vg1 = new VolumeOverlapGrid(am1, am1);
        vg2 = new VolumeOverlapGrid(am2, am2);
        // The self-overlap grids are updated before this grid's own update, and value reads them
        // for every pair.
        vg1.update();
        vg2.update();
        update();
    }

    @Override
    double value(double[] crd, int index1, int index2) throws AlignmentException {
        double f = 0;
        double w = col.getWeight(index1, index2);
        if (w > 0) {
            double x = 0.;
            for (VolumeOverlapConstraint vc: atomicOverlaps) {
                vc.calcTypeScale(index1, index2, am1.getColors());
                vc.setCurrentColorWeight(w);
                x += vc.getValue(crd);
            }

            for (VolumeOverlapConstraint vc: productOverlaps) {
                vc.calcTypeScale(index1, index2,am1.getColors());
                vc.setCurrentColorWeight(w);
                x += vc.getValue(crd);
            }
            // Example: overlap x = 3 with self-overlaps 5 and 4 gives 3 / (5 + 4 - 3) = 0.5; pairs
            // whose color weight is not positive score 0.
            f = x / (vg1.value(crd, index1, index2) + vg2.value(crd, index1, index2) - x);
            f *= scaleVis;
        }
        return f;
    }
}
