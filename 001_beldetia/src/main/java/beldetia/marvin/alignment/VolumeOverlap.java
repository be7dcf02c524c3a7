/*
 * Builds the pairwise overlap terms between the Gaussian nodes of two molecules, then sums their
 * energies into a weighted overlap and accumulates their gradients over each molecule's degrees of
 * freedom. The constructor sorts node pairs into three lists, and the mode chooses which lists the
 * later calls use: SELECTED uses only the selected list, ATOMIC only the atomic list, and FULL
 * uses the atomic list plus the product list rescaled once per type pair. update() must run before
 * getWeightedOverlap or gradient, because each constraint's energy and derivative are computed
 * there. overlap(), calcOverlapDerivate and subclasses overwrite the type scale and color weight
 * stored in the shared constraint objects, so each constraint keeps whatever values were set last.
 */
package beldetia.marvin.alignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * computes the sum of volume overlaps between two molecules(their gaussian
 * representation), using a certain coloring schema.
 */
class VolumeOverlap {
    /**
     * SELECTED reads only selectedNodeOverlaps, ATOMIC only atomicOverlaps, and FULL reads
     * atomicOverlaps and then productOverlaps.
     */
    public static enum MODE {
        SELECTED, ATOMIC, FULL
    };
    AlignmentMolecule am1;
    AlignmentMolecule am2;
    GaussianSum sum1;
    GaussianSum sum2;
    List<VolumeOverlapConstraint> atomicOverlaps;
    List<VolumeOverlapConstraint> productOverlaps;
    List<VolumeOverlapConstraint> selectedNodeOverlaps;
    /**
     * The distinct node types of each sum; FULL mode walks every (t1[i], t2[j]) pair of them.
     */
    int[] t1;
    int[] t2;
    NodeColor col;
    private MODE mode = MODE.FULL;

    /**
     * creates a volume overlap object as the interaction of two molecules
     */
    VolumeOverlap(AlignmentMolecule am1, AlignmentMolecule am2) throws AlignmentException {
        this.am1 = am1;
        this.am2 = am2;
        // The casts assume both molecules hold a GaussianSum; any other node container throws
        // ClassCastException here.
        sum1 = (GaussianSum) am1.nodes;
        sum2 = (GaussianSum) am2.nodes;

        // The schemes are compared by reference because the colors are taken from am1 alone and
        // then applied to pairs from both molecules.
        if (am1.getColoringScheme() != am2.getColoringScheme()) {
            throw new UnsupportedOperationException("Coloring scheme mismatch");
        }
        col = am1.getColors();

        // pairs of atomic gaussians with a positive color weight go to the
        // atomicOverlaps list, pairs involving a non-atomic gaussian go
        // to the product list; assigned atoms are skipped
        atomicOverlaps = new ArrayList<VolumeOverlapConstraint>();
        productOverlaps = new ArrayList<VolumeOverlapConstraint>();
        selectedNodeOverlaps = new ArrayList<VolumeOverlapConstraint>();
        VolumeOverlapConstraint vc;
        // The last getMulticenterNodeCount entries of each sum are multicenter nodes (the second
        // loop casts them), so this loop covers only the leading single-center nodes.
        for (int j = 0; j < sum1.size() - sum1.getMulticenterNodeCount(); j++) {
            MolecularGaussian a1 = sum1.get(j);
            if (a1 instanceof AtomicGaussian && am1.isAssigned(j)) {
                continue;
            }
            // creates atomic overlap between each pairs of same coloured
            // gaussians of this molecule
            for (int i = 0; i < sum2.size() - sum2.getMulticenterNodeCount(); i++) {
                MolecularGaussian a2 = sum2.get(i);
                if (a2 instanceof AtomicGaussian && am2.isAssigned(i)) {
                    continue;
                }
                if (a1 instanceof AtomicGaussian
                        && a2 instanceof AtomicGaussian) {
                    // A pair whose weight is zero or negative is dropped entirely, not moved to
                    // the product list.
                    double w = col.getWeight(a1.getType(), a2.getType());
                    if (w > 0) {
                        vc = new VolumeOverlapConstraint(a1, a2);
                        vc.setCurrentColorWeight(w);
                        // This gives the constraint the scale for its own pair of types; overlap()
                        // and calcOverlapDerivate later overwrite it only for product constraints.
                        vc.calcTypeScale(a1.getType(), a2.getType(), col);
                        if (a1.isSelected() && a2.isSelected()) {
                            // also added to the selected list
                            selectedNodeOverlaps.add(vc);
                        }
                        atomicOverlaps.add(vc);
                    }
                    // Without this continue, every atomic pair, including those rejected by
                    // weight, would also be added to the product list.
                    continue;
                }
                // creates productOverlaps overlap
                productOverlaps.add(new VolumeOverlapConstraint(a1, a2));
            }
        }

        // multicenter nodes of sum1 has to be associated with multicenter nodes of sum2
        for (int j = sum1.size() - sum1.getMulticenterNodeCount(); j < sum1.size(); j++) {
            MultiCenterGaussian a1 = (MultiCenterGaussian) sum1.get(j);
            for (int i = sum2.size() - sum2.getMulticenterNodeCount(); i < sum2.size(); i++) {
                MultiCenterGaussian a2 = (MultiCenterGaussian) sum2.get(i);
                double w = col.getWeight(a1.getType(), a2.getType());
                if (w > 0) {
                    vc = new VolumeOverlapConstraint(a1, a2);
                    vc.setCurrentColorWeight(w);
                    vc.calcTypeScale(a1.getType(), a2.getType(), col);
                    selectedNodeOverlaps.add(vc);
                }
            }
        }
        t1 = sum1.getDifferentTypes();
        t2 = sum2.getDifferentTypes();
    }

    /**
     * Rigid molecules are left alone; any non-rigid molecule is cast to FlexibleMolecule and told
     * whether only its selected part is in use.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
        if (mode == MODE.SELECTED) {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(true);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(true);
            }
        } else {
            if (!am1.isRigid()) {
                ((FlexibleMolecule) am1).setSelectedMode(false);
            }
            if (!am2.isRigid()) {
                ((FlexibleMolecule) am2).setSelectedMode(false);
            }
        }
    }

    public MODE getMode() {
        return mode;
    }

    private void update(List<VolumeOverlapConstraint> v) {
        for (int i = 0; i < v.size(); i++) {
            VolumeOverlapConstraint vc = v.get(i);
            vc.update();
        }
    }

    /**
     * The lists refreshed here must match the lists read by getWeightedOverlap and the gradient in
     * the same mode, or stale products would be summed.
     */
    public void update() throws AlignmentException {
        if (mode == MODE.SELECTED) {
            update(selectedNodeOverlaps);
            return;
        }
        update(atomicOverlaps);
        if (mode == MODE.ATOMIC) {
            return;
        }
        if (mode == MODE.FULL) {
            update(productOverlaps);
            return;
        } 
    }

    /**
     * overlap of the enabled constraints, scaled for the types t1 and t2
     * @return the summed energy
     */
    private double overlap(int t1, int t2, List<VolumeOverlapConstraint> v) {
        double f = 0;
        for (int k = 0; k < v.size(); k++) {
            VolumeOverlapConstraint vc = v.get(k);
            if (!vc.isDisabled()) {
                // getEnergy multiplies by this type scale but not by the color weight, so the
                // caller applies the weight to the sum.
                vc.calcTypeScale(t1, t2, col);
                f += vc.getEnergy();
            }
        }
        return f;
    }

    /**
     * @return the weighted overlap at the current interaction
     */
    public double getWeightedOverlap() throws AlignmentException {
        double weightedOverlapSum = 0. ;
        if (mode == MODE.SELECTED) {
            // These constraints keep the type scale set when they were built, and getEnergy leaves
            // out their color weight.
            for (VolumeOverlapConstraint vc : selectedNodeOverlaps) {
                if (!vc.isDisabled()) {
                    weightedOverlapSum += vc.getEnergy();
                }
            }
            return weightedOverlapSum;
        }
        for (VolumeOverlapConstraint vc : atomicOverlaps) {
            if (!vc.isDisabled()) {
                weightedOverlapSum += vc.getEnergy();
            }
        }
        if (mode == MODE.ATOMIC) {
            return weightedOverlapSum;
        }
        // Example: with two types per molecule there are four pairs, and if only (a,a) and (b,b)
        // have a weight, productOverlaps is summed twice, once per scale. The test here is w != 0,
        // unlike the w > 0 used in the constructor, so negative weights also contribute.
        for (int i = 0; i < t1.length; i++) {
            for (int j = 0; j < t2.length; j++) {
                double w = col.getWeight(t1[i], t2[j]);

                if (w != 0) {
                    double ww = overlap(t1[i], t2[j], productOverlaps);
                    ww *= w;
                    weightedOverlapSum += ww;
                }
            }
        }
        return weightedOverlapSum;
    }

    /**
     * A constraint is disabled if either of its nodes matches either node of any given constraint.
     * Atomic constraints that are also in the selected list are the same objects, so they are
     * disabled too, but the multicenter ones are not.
     */
    void disableConstraints(List<AlignmentConstraint> constr) {
        for (AlignmentConstraint a : constr) {
            for (VolumeOverlapConstraint at : atomicOverlaps) {
                at.setDisabled(a);
            }
            for (VolumeOverlapConstraint p : productOverlaps) {
                p.setDisabled(a);
            }
        }
    }

    /**
     * Only the atomic and product lists are reset, so this reaches the same objects that
     * disableConstraints can disable.
     */
    public void enableAll() {
        for (VolumeOverlapConstraint at : atomicOverlaps) {
            at.setDisabled(false);
        }
        for (VolumeOverlapConstraint p : productOverlaps) {
            p.setDisabled(false);
        }
    }

    /**
     * @param t1 the type of gaussians from the first molecule
     * @param g list of overlap constraints
     * @return the derivate of the overlap
     */
    private double[] calcOverlapDerivate(DegreeOfFeedom df, double[] gradient,
            List<VolumeOverlapConstraint> g, int t1, int t2, double w) throws AlignmentException {
        for (int k = 0; k < g.size(); k++) {
            VolumeOverlapConstraint vc = g.get(k);
            if (!vc.isDisabled()) {
                // The weight is stored on the constraint before df.gradient reads it through
                // derivateDividedByDist, whereas getWeightedOverlap multiplies by w afterwards.
                vc.calcTypeScale(t1, t2, col);
                vc.setCurrentColorWeight(w);
                gradient = df.gradient(gradient, vc);
            }
        }
        return gradient;
    }

    /**
     * Recalculates the gradient on the DegreeOfFreedom as an incremental operation.
     * Call the update function before to update the overlap constraints.
     * @param df Degrees of Freedom on which the gradient should be calculated
     * @param gradient The array storing the results
     * @return the updated gradient
     */
    private double[] calcOverlapDerivate(DegreeOfFeedom df, double[] gradient) throws AlignmentException {
        // A disabled degree of freedom leaves the gradient array unchanged.
        if (!df.isEnabled()) {
            return gradient;
        }
        // Selected and atomic constraints use whatever type scale and color weight they last had,
        // from the constructor or from a later call.
        if(mode == MODE.SELECTED) {
            for (int k = 0; k < selectedNodeOverlaps.size(); k++) {
                VolumeOverlapConstraint vc = selectedNodeOverlaps.get(k);
                if (!vc.isDisabled()) {
                    gradient = df.gradient(gradient, vc);
                }
            }
            return gradient;
        }
        for (int k = 0; k < atomicOverlaps.size(); k++) {
            VolumeOverlapConstraint vc = atomicOverlaps.get(k);
            if (!vc.isDisabled()) {
                gradient = df.gradient(gradient, vc);
            }
        }
        if(mode == MODE.ATOMIC) {
            return gradient;
        }
        for (int i = 0; i < t1.length; i++) {
            for (int j = 0; j < t2.length; j++) {
                double w = col.getWeight(t1[i], t2[j]);
                if (w != 0) {
                    gradient = calcOverlapDerivate(df, gradient, productOverlaps, t1[i], t2[j], w);
                }
            }
        }
        return gradient;
    }

    /**
     * double[] gradient is the return value
     */
    public double[] gradient(double[] gradient) throws AlignmentException {
        // Contributions from am1's degrees of freedom and then am2's are accumulated into the same
        // array. The caller must use the returned array, because df.gradient may return a
        // different one.
        am1.iteratorPos = 0;
        for (Iterator<DegreeOfFeedom> df1 = am1.getDfIterator(); df1.hasNext();) {
            DegreeOfFeedom df = df1.next();

            gradient = calcOverlapDerivate(df, gradient);
        }

        am2.iteratorPos = 0;
        for (Iterator<DegreeOfFeedom> df2 = am2.getDfIterator(); df2.hasNext();) {
            DegreeOfFeedom df = df2.next();
            gradient = calcOverlapDerivate(df,gradient);
        }
        return gradient;
    }
}
