/*
 * Scores a target molecule against a fixed query by pairing query and target nodes of matching
 * type. For each query node that has same-type target nodes, a candidate list is ranked by
 * histogram tanimoto. A backtracking search then gives each such query node a distinct target node
 * or a joker, pruning with distance-range overlap and triangle-inequality checks. Each complete
 * assignment becomes quadratic pair constraints, is aligned, and is kept if its RMSD stays within
 * limits. The mapCountMaxLimit best by histogram score are stored in map. The constructor prepares
 * the query once; each similarity call then picks a result (posMax) that the getters read,
 * optimizing shape and computing a Gaussian tanimoto first unless fastMode is set.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Computes the 3D similarity of a query and a target molecule.
 * <p/>
 * Query and target nodes of matching type are paired by a backtracking search, the pairings are
 * ranked by histogram score, aligned, and the best ones are optimized for shape overlap.
 */
public class Similarity3D implements Licensable {
    /**
     * Holds both molecules (query at index 0, target at index 1), the current constraint list and
     * the function that the optimizer minimizes.
     */
    private AlignmentBase ab;
    private QuaternionAlign q;
    /**
     * The query always carries molID 0 and the target molID 1; save and pairsToString rely on this
     * to tell the two nodes of a constraint apart.
     */
    private AlignmentMolecule amq, amt; //query and target molecules
    /**
     * One entry per selected query node, built once in the constructor and reused, with refilled
     * candidate lists, for every target.
     */
    private SelectedQueryNode[] selectedQueryNodes;
    private NodeColor color;

    private DistanceRangeStore queryRanges, targetRanges;

    //for each selected target node the backtracking position it is assigned to, or -1
    private int[] selectedFromTarget;
    /**
     * Minimum number of non-joker pairs a backtracking solution must have; similarity recomputes
     * it for each target and lowers it when nothing was saved.
     */
    private int acceptedPairCountMinLimit = 3;
    private DistanceRange d1, d2, d3;      //temp ranges used in triangle inequality calc
    /**
     * Query nodes with at least one same-type target node; the array index is the backtracking
     * position.
     */
    private SelectedQueryNode[] activeQueryNodes;
    private Backtracking bt;
    /**
     * RMSD ceilings for accepting an alignment without and with proximity, and the gradient
     * convergence limits for pair fitting and for shape optimization.
     */
    private double noproxyRMSDLimit = 0.2, proxyRMSDLimit = 0.7, gradientLimitForPaired = 0.1,
            gradientLimitForShape = 1.0;
    private boolean forcedRigidQuery = false;
    private boolean useAlignInBackTrack = false;
    private boolean useProx = false;
    private FunctionMoreMols functionShape;
    private boolean showRingCenters = true, showExtraGauss = false;
    /**
     * Fixed-size store of the best pairings by histogram score; mapCount entries are filled and
     * minPointer marks the lowest-scoring one.
     */
    private PairResult[] map;
    private int mapCountMaxLimit = 4;
    private int mapCount = 0;
    private int minPointer = 0;
    private int shapeOptSteps = 0;
    private boolean show = false;
    /**
     * Index in map of the chosen result; stays -1 until a result is picked.
     */
    private int posMax = -1;
    private boolean optimizeTanimoto = false;
    private double bestHistogram = 0;
    private long btTime = 0l;
    private String licenseEnvironment = "";
    /**
     * When true, the result is chosen by histogram score alone and the alignment and shape
     * optimization of stored pairings is skipped.
     */
    private boolean fastMode = false;

    public void setFastMode(boolean fast) {
        this.fastMode = fast;
    }

    public void setPairResultArraySizeLimit(int pairResultArraySizeLimit) {
        mapCountMaxLimit = pairResultArraySizeLimit;
    }

    /**
     * A candidate target node, held as its index into the target's selected nodes, with its
     * histogram similarity to the owning query node.
     */
    private static class TargetSimilarity {
        private int target;
        private double similarity;

        TargetSimilarity(int target) {
            this.target = target;
        }

        public double getSimilarity() {
            return similarity;
        }

        public void setSimilarity(double similarity) {
            this.similarity = similarity;
        }

        public int getTarget() {
            return target;
        }
    }

    /**
     * The candidate list is filled in two passes: incCount counts matching target nodes, init
     * allocates an array of that size and resets count, and add fills it again. Afterwards count
     * equals target.length, so the backtracking value equal to count is the joker.
     */
    private class SelectedQueryNode {
        int count = 0;
        int querySelectedIndex;
        private TargetSimilarity[] target; //target nodes of matching type

        SelectedQueryNode(int n) {
            querySelectedIndex = n;
        }

        int getTargetIndex(int i) {
            return target[i].getTarget();
        }

        void resetCount() {
            count = 0;
        }

        void incCount() {
            count++;
        }


        public int getCount() {
            return count;
        }

        void init() {
            target = new TargetSimilarity[count];
            count = 0;
        }

        /**
         * Returns false instead of growing once the array sized by init is full.
         */
        public boolean add(int t) {
            if (count >= target.length) {
                return false;
            }
            target[count++] = new TargetSimilarity(t);
            return true;
        }

        /**
         * Matching is decided by the query's color scheme, which also accepts two shape-labelled
         * types.
         */
        public boolean isTypeEquals(Node n) {
            Node node = getQueryNode();
            return color.isSameTypeOrBothShapeLabelled(n.getType(), node.getType());
        }

        Node getQueryNode() {
            return queryRanges.getSelected()[querySelectedIndex];
        }

        Node getTargetNode(int seq) {
            return targetRanges.getSelected()[target[seq].getTarget()];
        }

        /**
         * Any joker index scores 0, so a query node left unpaired adds nothing to histogramScore.
         */
        public double getHistogramScore(int t) {
            if (isJoker(t)) {
                return 0.0;
            }
            return target[t].getSimilarity();
        }

        /**
         * Each candidate's score is the sum of tanimoto values over every comparable pair of
         * atomic histograms; for example, two comparable pairs scoring 0.4 and 0.3 give 0.7.
         * Sorting by descending score makes the backtracking try the best candidates first.
         */
        public void calcHistogramScores() {
            double ret;
            AtomicHistogram[] ahq = queryRanges.getHistogram(querySelectedIndex);
            for (int btValue = 0; btValue < target.length; btValue++) {
                ret = 0;
                AtomicHistogram[] aht = targetRanges.getHistogram(getTargetIndex(btValue));
                for (int i = 0; i < ahq.length; i++) {
                    for (int j = 0; j < aht.length; j++) {
                        if (ahq[i].isComaparable(aht[j], color)) {
                            ret += ahq[i].tanimoto(aht[j]);
                        }
                    }
                }
                target[btValue].setSimilarity(ret);
                Arrays.sort(target, new HistogramComparator());
            }
        }

        /**
         * Orders by descending similarity; equal scores compare as 0.
         */
        private class HistogramComparator implements Comparator<TargetSimilarity> {
            @Override
            public int compare(TargetSimilarity o1, TargetSimilarity o2) {
                if (o1.getSimilarity() < o2.getSimilarity()) {
                    return 1;
                }
                if (o1.getSimilarity() > o2.getSimilarity()) {
                    return -1;
                }
                return 0;
            }
        }


        /**
         * Backtracking bases are target.length + 1, so the value equal to target.length is the
         * single joker value.
         */
        public boolean isJoker(int i) {
            return (target.length <= i);
        }

        /**
         * Debug text: the query atom index in braces, then each candidate atom index, marked "R"
         * for a multi-center Gaussian, with its score to two decimals.
         */
        @Override
        public String toString() {
            DecimalFormat d = new DecimalFormat("0.00");
            int queryAtom = amq.getAtomSeqInReturnedMol(getQueryNode(), showExtraGauss);
            String s = "{ " + queryAtom + " } ";
            for (int j = 0; j < getCount(); j++) {
                int targetAtom = amt.getAtomSeqInReturnedMol(getTargetNode(j), showExtraGauss);
                String mc = "";
                if (getTargetNode(j) instanceof MultiCenterGaussian) {
                    mc = "R";
                }
                s += targetAtom + mc + "[" + d.format(getHistogramScore(j)) + "]" + " ";
            }

            return s;
        }

    }

    /**
     * Sums the scores of positions 0 through the current position; jokers contribute 0.
     */
    private double histogramScore() {
        double ret = 0;
        for (int i = 0; i <= bt.getPos(); i++) {
            ret += activeQueryNodes[i].getHistogramScore(bt.getValue(i));
        }
        return ret;
    }

    /**
     * Gives the query molID 0 and adds it as the first molecule of a PAIRED alignment. Throws when
     * the query has no distance ranges. Creates one SelectedQueryNode per selected query node and
     * the three scratch ranges that share the query's color scheme.
     */
    public Similarity3D(AlignmentMolecule qm) throws AlignmentException {
        qm.setMolID(0);
        qm.initVariables(false);
        qm.createDFIterator();
        ab = new AlignmentBase();
        ab.setProperty(AlignmentProperties.PAIRED);
        ab.addMol(qm);
        q = new QuaternionAlign();

        amq = qm;
        color = qm.getColors();
        queryRanges = qm.distanceRangeStore();
        if (queryRanges == null) {
            throw new AlignmentException("No distance ranges were generated for query. " +
                    qm.getMoleculeOrig().toFormat("SMILES"));
        }
        Node[] qNodes = queryRanges.getSelected();

        selectedQueryNodes = new SelectedQueryNode[qNodes.length];
        d1 = new DistanceRange(color);
        d2 = new DistanceRange(color);
        d3 = new DistanceRange(color);
        for (int i = 0; i < selectedQueryNodes.length; i++) {
            selectedQueryNodes[i] = new SelectedQueryNode(i);
        }
        if (!qm.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) qm;
            fm.setProximityEnabledNodes(fm.getProximityEnabledNodes());
        }
    }


    /**
     * Takes effect only for a non-rigid query; forcedRigidQuery then stops acceptByAlign and
     * initShapeFunction from clearing the rigid path.
     */
    public void keepQueryRigid(boolean rigid) {
        if (!amq.isRigidMol()) {
            FlexibleMolecule fm = (FlexibleMolecule) amq;
            fm.setRigidPath(rigid);
            forcedRigidQuery = rigid;
        }
    }

    /**
     * Query nodes with no same-type target node are dropped from the search. For example, query
     * nodes A, B and C with 2, 0 and 1 matches yield [A, C] with backtracking bases 3 and 2.
     */
    private SelectedQueryNode[] getQueryNodesMatchedToTargetType() {
        for (int j = 0; j < selectedQueryNodes.length; j++) {
            selectedQueryNodes[j].resetCount();
        }

        Node[] tNodes = targetRanges.getSelected();
        for (int i = 0; i < tNodes.length; i++) {
            for (int j = 0; j < selectedQueryNodes.length; j++) {
                if (selectedQueryNodes[j].isTypeEquals(tNodes[i])) {
                    selectedQueryNodes[j].incCount();
                }
            }
        }
        int count = 0;
        for (int j = 0; j < selectedQueryNodes.length; j++) {
            if (selectedQueryNodes[j].getCount() > 0) {
                count++;
            }
        }
        // Second pass: allocate the candidate arrays for the kept nodes, which also resets their
        // counts for the refill below.
        SelectedQueryNode[] tmp = new SelectedQueryNode[count];
        count = 0;
        for (int j = 0; j < selectedQueryNodes.length; j++) {
            if (selectedQueryNodes[j].getCount() > 0) {
                tmp[count++] = selectedQueryNodes[j];
                selectedQueryNodes[j].init();
            }
        }
        // Candidates are added in target order, so count ends equal to the number of matches
        // counted above.
        for (int j = 0; j < tmp.length; j++) {
            for (int i = 0; i < tNodes.length; i++) {
                if (tmp[j].isTypeEquals(tNodes[i])) {
                    tmp[j].add(i);
                }
            }
        }
        for (int j = 0; j < tmp.length; j++) {
            tmp[j].calcHistogramScores();
        }
        return tmp;
    }

    /**
     * Restores the starting coordinates and refreshes what depends on them (ring centers, iterator
     * and, for flexible molecules, constraints and dihedrals), so each alignment trial starts from
     * the same geometry.
     */
    private void resetToOrigCoords(AlignmentMolecule am) {
        am.resetToOriginalCoordinates();
        am.updateRingCenters();
        am.updateIterator();
        if (!am.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) am;
            fm.updateConstraints();
            fm.updateDihedrals();
        }
    }

    /**
     * Builds one quadratic constraint of weight 1 for every non-joker position up to the current
     * one, after clearing old constraints and resetting both molecules.
     */
    private void addConstraints() throws AlignmentException {
        ab.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);
        ab.resetIntraDistMap();
        for (int i = 0; i <= bt.getPos(); i++) {
            if (activeQueryNodes[i].target.length > bt.getValue(i)) {
                Node target = activeQueryNodes[i].getTargetNode(bt.getValue(i));
                Node query = activeQueryNodes[i].getQueryNode();
                AlignmentConstraint ac = new AlignmentConstraint(query, target, 1, 1, PotentialType.QUADRATIC);
                ac.setStatus(2);
                ab.addAlignmentConstraint(ac);
            }
        }
    }

    /**
     * Same reset as above, but reuses the constraints stored with a saved pairing.
     */
    private void addConstraints(AlignmentConstraint[] a) throws AlignmentException {
        ab.removeAllConstraints();
        resetToOrigCoords(amq);
        resetToOrigCoords(amt);
        ab.resetIntraDistMap();
        for (int i = 0; i < a.length; i++) {
            ab.addAlignmentConstraint(a[i]);
        }
    }

    private int alignCount = 0;

    /**
     * Two rigid molecules get a single quaternion fit, and the RMSD is taken over the constraint
     * distances; for example, squared distances 0.01, 0.04 and 0.04 give sqrt(0.03) ≈ 0.17, which
     * passes the 0.2 limit. Otherwise the pair function is optimized without proximity against
     * noproxyRMSDLimit, then optionally again with proximity against the looser proxyRMSDLimit.
     */
    private boolean acceptByAlign(boolean useProximity) throws AlignmentException {
        if (!amq.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) amq;
            fm.freezeAllBonds(true);
        }
        // Rigid paths are recomputed from the current constraints, except for a query forced
        // rigid.
        if (!amq.isRigidMol() && !forcedRigidQuery) {
            FlexibleMolecule f = (FlexibleMolecule) amq;
            f.setRigidPath(false);
            f.calcRigidPath(ab.alignmentC);
        }
        if (!amt.isRigidMol()) {
            FlexibleMolecule f = (FlexibleMolecule) amt;
            f.setRigidPath(false);
            f.calcRigidPath(ab.alignmentC);
        }
        double rmsd = -1;
        if (amq.isRigid() && amt.isRigid()) {
            q.align(ab.alignmentC, amt);
            rmsd = 0;
            for (int i = 0; i < ab.alignmentC.size(); i++) {
                AlignmentConstraint ac = ab.alignmentC.get(i);
                rmsd += ac.getDistSQ();
            }
            rmsd = Math.sqrt(rmsd / ab.alignmentC.size());
            if (rmsd > noproxyRMSDLimit) {
                return false;
            }
        } else {
            FunctionTwoMolsQuatFit f =
                    new FunctionTwoMolsQuatFit(amq, amt, ab.alignmentC, ab.getStepLimit(), ab.getTimeLimit());
            f.setProximity(false);
            f.update();
            f.getVariables();
            ab.function = f;
            ab.setConvergenceLimit(gradientLimitForPaired);
            alignCount++;
            ab.optimization();
            rmsd = ab.calcRMSD();

            if (rmsd > noproxyRMSDLimit) {
                return false;
            }

            if (useProximity) {
                f.setProximity(true);
                ab.optimization();
                rmsd = ab.calcRMSD();
                if (rmsd > proxyRMSDLimit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Frees every target slot held by the given backtracking position; a position holds at most
     * one target, so a second match throws.
     */
    private void deleteAssignedToQuery(int query) {
        boolean found = false;
        for (int i = 0; i < selectedFromTarget.length; i++) {
            if (selectedFromTarget[i] == query) {
                selectedFromTarget[i] = -1;
                if (found) {
                    throw new UnsupportedOperationException();
                }
                found = true;
            }
        }
    }

    /**
     * Installs a shape-overlap function over both molecules with no constraints, in ATOMIC mode,
     * with a center displacement limit of 2.0 and the shape gradient limit. Rigid paths are
     * released first so flexible molecules can move.
     */
    private void initShapeFunction() throws AlignmentException {
        if (!amq.isRigidMol() && !forcedRigidQuery) {
            FlexibleMolecule f = (FlexibleMolecule) amq;
            f.setRigidPath(false);
        }
        if (!amt.isRigidMol()) {
            FlexibleMolecule f = (FlexibleMolecule) amt;
            f.setRigidPath(false);
        }
        functionShape = new FunctionMoreMols(ab.molecules, new ArrayList<AlignmentConstraint>(), ab.getStepLimit(),
                ab.getTimeLimit());
        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
        functionShape.setCenterDisplacementLimit(2.0);
        ab.setConvergenceLimit(gradientLimitForShape);
        ab.function = functionShape;
        functionShape.resetStepCount();
        functionShape.update();
    }

    /**
     * Optimization repeats while a center displacement is flagged. The function is minimized, so
     * its negated value is returned as the overlap.
     */
    private double optShape() throws AlignmentException {
        ab.removeAllConstraints();
        functionShape.update();
        functionShape.setMode(VolumeOverlap.MODE.ATOMIC);
        do {
            ab.optimization();
        } while (functionShape.isCenterDisplacement());
        return -functionShape.getFunctionValue();
    }

    /**
     * Shape tanimoto is O12 / (O11 + O22 - O12); for example, O12 = 6, O11 = 8 and O22 = 10 give 6
     * / 12 = 0.5. Both molecules' nodes must be GaussianSum for the casts below.
     */
    private double tanimoto() throws AlignmentException {
        functionShape.setMode(VolumeOverlap.MODE.FULL);
        amq.updateGaussianProducts();
        amt.updateGaussianProducts();
        if (optimizeTanimoto) {
            do {
                ab.optimization();
            } while (functionShape.isCenterDisplacement());
            shapeOptSteps = functionShape.getStepCount();
        }
        GaussianSum sum1 = (GaussianSum) amq.nodes;
        GaussianSum sum2 = (GaussianSum) amt.nodes;
        sum1.updateGaussianProducts();
        sum2.updateGaussianProducts();
        // The cross overlap comes from the installed shape function, so initShapeFunction must
        // have run first.
        VolumeOverlap o12 = functionShape.overlaps[0];
        VolumeOverlap o11 = new VolumeOverlap(amq, amq);
        VolumeOverlap o22 = new VolumeOverlap(amt, amt);
        o12.update();
        o11.update();
        o22.update();
        double x = o12.getWeightedOverlap();
        double denom1 = o11.getWeightedOverlap();
        double denom2 = o22.getWeightedOverlap();
        return x / (denom1 + denom2 - x);
    }

    /**
     * Loads the chosen result's coordinates first, so it needs posMax set by a successful
     * similarity call.
     */
    public Molecule getAlignedQuery() {
        map[posMax].loadCoordinates();
        return amq.getAlignedMolecule().cloneMolecule();
    }

    public Molecule getAlignedTarget() {
        map[posMax].loadCoordinates();
        return amt.getAlignedMolecule().cloneMolecule();
    }

    /**
     * Query atoms come first and target atoms follow at offset qCount. With coloring, set 1 is the
     * query (blue), set 2 the target (yellow), and set 3 the paired atoms (red) labelled Q/T with
     * their indices.
     */
    private Molecule save(double shapeBefore, int steps, double tanimoto, double histogram, boolean wantColoring) {
        Molecule ret = amq.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            amq.addGaussProducts(ret);
        }
        if (showRingCenters) {
            amq.addRingCenterNodes(ret, false);
        }
        Molecule t = amt.getAlignedMolecule().cloneMolecule();
        if (showExtraGauss) {
            amt.addGaussProducts(t);
        }
        if (showRingCenters) {
            amt.addRingCenterNodes(t, false);
        }
        ret.fuse(t);

        if (wantColoring) {
            ret.setProperty("shapeBefore", "" + shapeBefore);
            ret.setProperty("tanimoto", "" + tanimoto);
            ret.setProperty("step", "" + steps);
            ret.setProperty("histogram", "" + histogram);


            MDocument mdoc = new MDocument(ret);
            mdoc.setAtomSetColorMode(1, 1);
            mdoc.setAtomSetRGB(1, Color.BLUE.getRGB());
            mdoc.setAtomSetColorMode(2, 1);
            mdoc.setAtomSetRGB(2, Color.YELLOW.getRGB());
            mdoc.setAtomSetColorMode(3, 1);
            mdoc.setAtomSetRGB(3, Color.RED.getRGB());


            int qCount = amq.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);
            int tCount = amt.getAtomCountInReturnedMol(showExtraGauss, showRingCenters);


            for (int i = 0; i < qCount; i++) {
                ret.getAtom(i).setSetSeq(1);
            }
            for (int i = qCount; i < qCount + tCount; i++) {
                ret.getAtom(i).setSetSeq(2);
            }

            for (int i = 0; i < ab.alignmentC.size(); i++) {
                AlignmentConstraint ac = ab.alignmentC.get(i);
                Node query = ac.getNode1();
                Node target = ac.getNode2();
                // Node order within a constraint is not fixed, so the node with molID 0 is taken
                // as the query.
                if (query.getMolID() != 0) {
                    query = ac.getNode2();
                    target = ac.getNode1();
                }
                int targetAtom = amt.getAtomSeqInReturnedMol(target, showExtraGauss);
                int queryAtom = amq.getAtomSeqInReturnedMol(query, showExtraGauss);
                MolAtom qa = ret.getAtom(queryAtom);
                qa.setSetSeq(3);
                qa.setExtraLabel("Q" + queryAtom);
                MolAtom ta = ret.getAtom(qCount + targetAtom);
                ta.setSetSeq(3);
                ta.setExtraLabel("T" + targetAtom);
            }
        }
        return ret;
    }


    private int activePairCount() {
        int ret = 0;
        for (int i = 0; i < activeQueryNodes.length; i++) {
            if (!activeQueryNodes[i].isJoker(bt.getValue(i))) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Compares the new pair against every earlier non-joker pair: the query distance range between
     * the two query nodes must overlap the target range between their targets. A zero tanimoto
     * means incompatible distances and rejects the candidate.
     */
    private boolean checkRangeOverlap() {
        int targetIndex = activeQueryNodes[bt.getPos()].getTargetIndex(bt.getValue());
        int queryIndex = activeQueryNodes[bt.getPos()].querySelectedIndex;
        for (int i = 0; i < bt.getPos(); i++) {
            if (!activeQueryNodes[i].isJoker(bt.getValue(i))) {
                DistanceRange dq = queryRanges.get(queryIndex, activeQueryNodes[i].querySelectedIndex);
                int targetIndexPrev = activeQueryNodes[i].getTargetIndex(bt.getValue(i));
                DistanceRange t = targetRanges.get(targetIndex, targetIndexPrev);
                double d = dq.tanimoto(t);
                boolean ov = DistanceRange.section(dq, t, d3);
                // Overlap tanimoto and range intersection must agree; if they disagree, the ranges
                // are printed, the target is written to a file, and the method throws.
                if ((d == 0 && ov) || (d != 0 && !ov)) {
                    System.err.println(dq);
                    System.err.println("");
                    System.err.println(t);
                    System.err.println("D: " + d);
                    System.err.println("ov: " + ov);
                    MolGeom.writeMol(amt.getAlignedMolecule(), "molID1.mrv");
                    throw new UnsupportedOperationException();
                }
                if (d == 0) {      //no overlap
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Needs at least three positions. For each pair of earlier non-joker positions i < j, it
     * intersects the query and target ranges of the three triangle sides into d1, d2 and d3, and
     * requires that those intersected ranges can still form a triangle.
     */
    private boolean checkTriangleInequality() {
        if (bt.getPos() > 1) {
            int targetIndex = activeQueryNodes[bt.getPos()].getTargetIndex(bt.getValue());
            int queryIndex = activeQueryNodes[bt.getPos()].querySelectedIndex;

            for (int i = 0; i < bt.getPos() - 1; i++) {
                if (!activeQueryNodes[i].isJoker(bt.getValue(i))) {
                    DistanceRange q1 = queryRanges.get(queryIndex, activeQueryNodes[i].querySelectedIndex);
                    DistanceRange t1 = targetRanges.get(targetIndex, activeQueryNodes[i].getTargetIndex(bt.getValue(i)));
                    for (int j = i + 1; j < bt.getPos(); j++) {
                        if (activeQueryNodes[j].isJoker(bt.getValue(j))) {
                            continue;
                        }
                        DistanceRange q2 = queryRanges.get(queryIndex, activeQueryNodes[j].querySelectedIndex);
                        DistanceRange q3 = queryRanges.get(activeQueryNodes[i].querySelectedIndex,
                                activeQueryNodes[j].querySelectedIndex);

                        DistanceRange t2 = targetRanges.get(targetIndex, activeQueryNodes[j].getTargetIndex(bt.getValue(j)));
                        DistanceRange t3 = targetRanges.get(activeQueryNodes[i].getTargetIndex(bt.getValue(i)),
                                activeQueryNodes[j].getTargetIndex(bt.getValue(j)));
                        // Each intersection was confirmed non-empty by checkRangeOverlap when its
                        // later end was placed, so an empty one throws.
                        if (!(DistanceRange.section(q1, t1, d1) && DistanceRange.section(q2, t2, d2) &&
                                DistanceRange.section(q3, t3, d3))) {
                            throw new UnsupportedOperationException();
                        }
                        boolean t = DistanceRange.fulfillsTriangleInequality(d1, d2, d3);
                        if (!t) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * A saved pairing: its histogram score and constraints, and after the final phase its shape
     * overlap, tanimoto and a coordinate snapshot.
     */
    private class PairResult {
        double shape;
        double histogram;
        double tanimoto;
        AlignmentConstraint[] c;

        PairResult(double h, AlignmentConstraint[] c) {
            histogram = h;
            this.c = c;
        }

        @Override
        public String toString() {
            return "h: " + histogram + " sh: " + shape + " tan: " + tanimoto + " " + pairsToString(c);
        }

        public void saveCoordinates() {
            queryCrd = MolGeom.arrayCopy(amq.getAllCrd());
            targetCrd = MolGeom.arrayCopy(amt.getAllCrd());
        }

        public void loadCoordinates() {
            amq.copyAllCrd(queryCrd);
            amt.copyAllCrd(targetCrd);
        }

        double[][] queryCrd;
        double[][] targetCrd;
    }

    /**
     * Keeps the mapCountMaxLimit best accepted pairings by histogram score. When the store is
     * full, a pairing no better than the current minimum is skipped before the costly alignment.
     * For example, with limit 4 and scores [2.0, 1.5, 3.0, 1.8] (minPointer 1), a new 1.9 replaces
     * index 1 and the rescan moves minPointer to index 3.
     */
    private void tryToSaveResult() throws AlignmentException {

        double h = histogramScore();
        if (mapCount == mapCountMaxLimit) {
            if (map[minPointer].histogram >= h) {
                return;
            }
        }
        addConstraints();
        if (!acceptByAlign(useProx)) {
            return;
        }
        // Copies the constraints because ab.alignmentC is cleared and rebuilt for the next
        // pairing.
        AlignmentConstraint[] c = new AlignmentConstraint[ab.alignmentC.size()];
        for (int i = 0; i < ab.alignmentC.size(); i++) {
            c[i] = ab.alignmentC.get(i);
        }
        PairResult p = new PairResult(h, c);
        if (mapCount == 0) {
            map[mapCount] = p;
            minPointer = mapCount;
            mapCount++;
            return;
        }
        if (mapCount < mapCountMaxLimit) {
            map[mapCount] = p;

            if (map[minPointer].histogram > p.histogram) {
                minPointer = mapCount;
            }
            mapCount++;
            return;
        }
        //else insert with removing min element
        if (map[minPointer].histogram >= p.histogram) {
            throw new UnsupportedOperationException();
        }
        map[minPointer] = p;
        //where is the min
        double minVal = map[0].histogram;
        minPointer = 0;
        // The store is full here, so map.length equals mapCount and every entry is set.
        for (int i = 1; i < map.length; i++) {
            if (minVal > map[i].histogram) {
                minVal = map[i].histogram;
                minPointer = i;
            }
        }
    }

    /**
     * Describes the current backtracking state as 1-based [query,target] atom pairs, skipping
     * jokers.
     */
    private String pairsToString() {
        int a = 1;
        String s = "";
        for (int i = 0; i <= bt.getPos(); i++) {
            if (activeQueryNodes[i].target.length > bt.getValue(i)) {
                Node target = activeQueryNodes[i].getTargetNode(bt.getValue(i));
                Node query = activeQueryNodes[i].getQueryNode();

                s += "[" + (amq.getAtomSeqInReturnedMol(query, showExtraGauss) + a) + "," +
                        (amt.getAtomSeqInReturnedMol(target, showExtraGauss) + a) + "]";

            }
        }
        return s;
    }


    /**
     * Lists the constraint node pairs as 1-based [query,target] atom indices;
     * the query node is the one with molID 0.
     *
     * @param a the constraints
     * @return the pairs as text
     */
    private String pairsToString(AlignmentConstraint[] a) {
        int at = 1;
        String s = "";
        for (int i = 0; i < a.length; i++) {

            Node target = a[i].getNode1();
            Node query = a[i].getNode2();
            if (target.getMolID() == 0) {
                target = a[i].getNode2();
                query = a[i].getNode1();
            }

            s += "[" + (amq.getAtomSeqInReturnedMol(query, showExtraGauss) + at) + "," +
                    (amt.getAtomSeqInReturnedMol(target, showExtraGauss) + at) + "]";

        }
        return s;
    }


    /**
     * Each position's base is its candidate count + 1, with the last value as the joker. The hooks
     * free the current position's target slot before and after each step, so the slot a candidate
     * claimed in good() is released even when a later check rejects it.
     */
    private void initBT(final int[] baseNumber) {
        bt = new Backtracking(baseNumber.length, baseNumber) {
            /**
             * clears the target assignment of the current position
             */
            @Override
            protected void processBeforeNext() {
                deleteAssignedToQuery(getPos());
            }

            @Override
            protected void processAfterNext() {
                deleteAssignedToQuery(getPos());
            }

            @Override
            protected boolean good() {
                // A joker is accepted only while the number of positions whose value equals their
                // candidate count stays within length - acceptedPairCountMinLimit; for example, 5
                // positions with a minimum of 3 allow 2 jokers.
                if (activeQueryNodes[getPos()].isJoker(getValue())) {
                    int jokerCount = 0;
                    for (int i = 0; i < activeQueryNodes.length; i++) {
                        if (activeQueryNodes[i].getCount() == getValue(i)) {
                            jokerCount++;
                        }
                    }
                    if (jokerCount > activeQueryNodes.length - acceptedPairCountMinLimit) {
                        return false;
                    }
                    return true;
                }
                int targetIndex = activeQueryNodes[getPos()].getTargetIndex(getValue());
                // A target node may be used by only one position; the claim is made before the
                // geometric checks.
                if (selectedFromTarget[targetIndex] == -1) {
                    selectedFromTarget[targetIndex] = getPos();
                    if (!checkRangeOverlap()) {
                        return false;
                    }
                    if (!checkTriangleInequality()) {
                        return false;
                    }
                    // Alignment during the search is optional and starts only from position 3,
                    // when at least four positions are set.
                    if (useAlignInBackTrack && getPos() >= 3) {
                        try {
                            addConstraints();
                            return acceptByAlign(useProx);
                        } catch (AlignmentException a) {
                            throw new UnsupportedOperationException(a);
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };
    }


    /**
     * Builds the target molecule from the given bytes and scores it like any other target.
     */
    public double similarity(byte[] target) throws AlignmentException {
        return similarity(AlignmentMolecule.create(target));
    }

    /**
     * Returns the histogram score of the chosen pairing, 0 when no pairing was accepted, and -1
     * when the target has no distance ranges, in which case only shape overlap is optimized and
     * its tanimoto is stored.
     */
    public double similarity(AlignmentMolecule tm) throws AlignmentException {
        checkLicense();
        if (ab.molecules.isEmpty()) {
            throw new AlignmentException("specify query!");
        }
        tm.initVariables(true);
        tm.createDFIterator();

        // The first target is added as molecule 1; later calls replace it, so the query stays at
        // index 0.
        if (ab.molecules.size() == 1) {
            //first
            ab.addMol(tm);
        } else if (ab.molecules.size() == 2) {
            ab.molecules.set(1, tm);
        } else {
            throw new IllegalStateException("Molecule count mismatch");
        }
        amt = ab.getAlignmentMolecule(1);

        tm.setMolID(1);
        // amt here is ab's molecule 1, the target just stored, so query and target must use the
        // same coloring scheme.
        if (!amt.getColoringScheme().equals(amq.getColoringScheme())) {
            throw new AlignmentException("Query and target color mismatch!");
        }
        amt = tm;
        if (!amt.isRigid()) {
            FlexibleMolecule fm = (FlexibleMolecule) amt;
            fm.setProximityEnabledNodes(fm.getProximityEnabledNodes());
        }
        targetRanges = tm.distanceRangeStore();
        // Without target ranges there is nothing to pair, so one placeholder result with histogram
        // -1 is made the chosen one.
        if (targetRanges == null) {
            initShapeFunction();
            ab.optimization();
            posMax = 0;
            map = new PairResult[1];
            map[0] = new PairResult(-1, null);
            map[0].tanimoto = tanimoto();
            return -1;
        }
        activeQueryNodes = getQueryNodesMatchedToTargetType();

        selectedFromTarget = new int[targetRanges.getSelected().length];
        for (int i = 0; i < targetRanges.getSelected().length; i++) {
            selectedFromTarget[i] = -1;
        }
        // Half the active query nodes rounded up, but at least 2; for example, 5 nodes give 3 and
        // 2 nodes give 2.
        acceptedPairCountMinLimit = (int) Math.ceil(activeQueryNodes.length / 2.0);
        acceptedPairCountMinLimit = Math.max(acceptedPairCountMinLimit, 2);
        int[] baseNumber = new int[activeQueryNodes.length];
        for (int i = 0; i < baseNumber.length; i++) {
            baseNumber[i] = activeQueryNodes[i].getCount() + 1;
        }

        map = new PairResult[mapCountMaxLimit];
        mapCount = 0;
        minPointer = 0;

        int sc = 0;
        long t = System.currentTimeMillis();
        // Reruns the whole search with a minimum lower by one while nothing is saved; starting
        // from 3, the runs use 3 and then 2, and the loop stops once the minimum reaches 1.
        do {
            initBT(baseNumber);
            boolean found = bt.findFirst();
            if (found) {
                do {
                    sc++;
                    tryToSaveResult();
                    found = bt.findNext();
                }
                while (found);
            }

            if (mapCount == 0) {
                acceptedPairCountMinLimit--;
            }
        }
        while (mapCount == 0 && acceptedPairCountMinLimit > 1);
        btTime = (System.currentTimeMillis() - t);
        if (mapCount == 0) {
            return 0;
        }
        double shapeMax = -1;
        posMax = -1;
        bestHistogram = -1;
        for (int i = 0; i < mapCount; i++) {
            // Slow path: re-align each stored pairing with proximity, then optimize shape. The
            // result with the largest overlap wins and is the only one whose coordinates and
            // tanimoto are kept.
            if (!fastMode) {
                addConstraints(map[i].c);
                acceptByAlign(true);
                amt.setEnableTranslateAndRotate(true);
                initShapeFunction();
                map[i].shape = optShape();
                if (bestHistogram == -1 || bestHistogram < map[i].histogram) {
                    bestHistogram = map[i].histogram;
                }
                // The first entry is always taken; later ones win only with a strictly larger
                // overlap.
                if (posMax == -1 || shapeMax < map[i].shape) {
                    shapeMax = map[i].shape;
                    posMax = i;
                    map[i].saveCoordinates();
                    map[i].tanimoto = tanimoto();
                }
            } else {
                // Fast path: the result with the highest histogram score wins, and its current
                // coordinates are saved without optimization.
                if (bestHistogram == -1 || bestHistogram < map[i].histogram) {
                    bestHistogram = map[i].histogram;
                    posMax = i;
                    map[i].saveCoordinates();
                }
            }
            if (show) {
                map[i].saveCoordinates();
            }
        }

        // Debug output: prints each stored result and builds colored fused molecules, sorted by
        // tanimoto.
        if (show) {
            long tNow = System.currentTimeMillis();

            String fn = "result_" + tNow + ".mrv";
            System.err.println("tot: " + sc + " T: " + (tNow - t) + " alignCount : " + alignCount + " file: " + fn +
                    " acceptedPairCount : " + acceptedPairCountMinLimit);
            System.err.println("histogram shapeBefore optSteps tanimotoFinal");

            ArrayList<Molecule> v = new ArrayList<Molecule>();
            for (int i = 0; i < mapCount; i++) {
                map[i].loadCoordinates();
                for (int j = 0; j < map[i].c.length; j++) {
                    ab.addAlignmentConstraint(map[i].c[j]);
                }
                v.add(save(map[i].shape, shapeOptSteps, map[i].tanimoto, map[i].histogram, true));
                System.err.println(map[i]);
            }


            Collections.sort(v, new MyComp("tanimoto"));
        }
        return map[posMax].histogram;
    }


    /**
     * Overlap of the chosen result from the last similarity call, or 0 when nothing was accepted.
     */
    public double getBestVolumeOverlap() {
        if (mapCount == 0) {
            return 0;
        }
        return map[posMax].shape;
    }

    public double getBestTanimoto() {
        if (mapCount == 0) {
            return 0;
        }
        return map[posMax].tanimoto;
    }

    /**
     * With no accepted pairing, returns copies of both original molecules fused. Otherwise it
     * turns off ring-center and Gaussian-product output for later calls too, and fuses the chosen
     * result's saved coordinates.
     */
    public Molecule getAlignedMoleculesAsFragments() throws AlignmentException {
        if (mapCount == 0) {
            Molecule e = amq.getMoleculeOrig().cloneMolecule();
            e.fuse(amt.getMoleculeOrig().cloneMolecule());
            return e;
        }
        showRingCenters = false;
        showExtraGauss = false;
        Molecule m = null;
        if (posMax != -1) {
            map[posMax].loadCoordinates();
            m = save(map[posMax].shape, shapeOptSteps, map[posMax].tanimoto, map[posMax].histogram, false);
        } else {
            m = ab.getAlignedMoleculesAsFragments();
        }
        return m;
    }

    public long getBtTime() {
        return btTime;
    }

    public double getBestHistogram() {
        return bestHistogram;
    }


    /**
     * Throws LicenseException when the "3D Alignment" license is not available for the set
     * environment.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


    /**
     * Sorts molecules by a numeric property in descending order; Double.parseDouble throws when
     * the property is missing or not a number.
     */
    private static class MyComp implements Comparator<Molecule> {
        String prop;

        MyComp(String prop) {
            this.prop = prop;
        }

        @Override
        public int compare(Molecule o1, Molecule o2) {
            double d1 = Double.parseDouble(o1.getProperty(prop));
            double d2 = Double.parseDouble(o2.getProperty(prop));
            if (d1 - d2 < 0) {
                return 1;
            }
            if (d1 - d2 > 0) {
                return -1;
            }
            return 0;

        }
    }


}
