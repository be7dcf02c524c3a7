/*
 * Models a molecule as a sum of Gaussian nodes for 3D alignment. There is one node per atom, one
 * product node for each accepted combination of atoms, and extra multicenter nodes for ring
 * centers and for groups of same-typed neighbours. createSimple feeds atoms through add, which
 * pairs each new atom with the nodes already present, then sorts and appends the multicenter
 * nodes. The list ends up in three blocks: atoms in [0, realAtomCount), then products, then the
 * last multicenterNodeCount nodes, and most index loops rely on that layout. initSelectionAndTypes
 * must run afterwards to set selection flags and per-product type scales, and the integral, value
 * and volData methods sum node contributions, optionally for one type.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.TopologyAnalyser;
import beldetia.marvin.modules.mprop.VolumetricData;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A sum of AtomicGaussians. The Gaussians correspond
 * to different types.
 */
final class GaussianSum extends NodeList<MolecularGaussian> implements Visualizable {

    /**
     * Products are built only from nodes with fewer members than this, so a product never has more
     * than productLimit members.
     */
    private int productLimit;
    /**
     * Index pairs {i, j} with i < j that may appear together in a product; null means every
     * combination is accepted.
     */
    private List<int[]> acceptedAtomPairs;

    /**
     * Padding in coordinate units around the node extent when volData builds its grid, raised by
     * updateMargin and add; bin is the grid spacing.
     */
    private float margin = 2f;
    private float bin = 0.2f;

    /**
     * Number of single-atom nodes, which after sorting sit at the front of the list in atom order.
     */
    private int realAtomCount = 0;

    static final double EXPONENT = 0.3333333333333333;
    static final double PREFACTOR = 0.7884661817128036;
    static final double SCALE = Math.pow(0.6216789197047679, EXPONENT);
    /**
     * Types present in this sum, filled by calcDifferentTypes: single types ascending, then the
     * aromatic and aliphatic ring-center types when such nodes exist; null until that runs.
     */
    private int[] differentTypes;
    static final double P = 2.7;
    /**
     * Number of MultiCenterGaussian nodes, all kept at the end of the list.
     */
    private int multicenterNodeCount = 0;

    /**
     * When false, multicenter nodes are skipped by both integrals and by value unless only
     * selected nodes are shown.
     */
    private boolean ringNodeEnabled = false;

    /**
     * Multiplier applied only in the value methods, so it changes what is drawn but not the
     * integrals.
     */
    private float scaleVis = 1f;
    private boolean visualizeSelectedNodesOnly = false;

    /**
     * Maps the node type to a neighbour limit and a product-size limit: FAST keeps pairs whose
     * shortest-path distance is below 2, with products of at most two atoms; FULL uses limit 1,
     * which disables pair filtering, with no size cap; the 44 and 45 types allow distances below
     * 4, products of up to 4 or 5 atoms, and apply the hydrogen filter. Any other type throws
     * IllegalStateException.
     */
    public static GaussianSum create(int molID, Molecule m, double[][] crd, AlignmentProperties.NodeType gc,
                                     int[] atomTypes, NodeColor c, int ringSizeForCenters) {

        if (gc == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST) {
            return GaussianSum.createSimple(molID, m, crd, 2, 2, P, atomTypes, false, c, ringSizeForCenters);
        } else if (gc == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FULL) {
            return GaussianSum.createSimple(molID, m, crd, 1, Integer.MAX_VALUE, P, atomTypes, false, c, ringSizeForCenters);
        } else if (gc == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_45) {
            GaussianSum gs = GaussianSum.createSimple(molID, m, crd, 4, 5, P, atomTypes, true, c, ringSizeForCenters);
            return gs;
        } else if (gc == AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_44) {
            GaussianSum gs = GaussianSum.createSimple(molID, m, crd, 4, 4, P, atomTypes, true, c, ringSizeForCenters);
            return gs;
        } else {
            throw new IllegalStateException();
        }
    }

    public void setScaleVis(final float scaleVis) {
        this.scaleVis = scaleVis;
    }

    /**
     * calcDifferentTypes reads multicenter nodes and throws when no atoms exist, so call this only
     * after the sum is built.
     */
    public void setRingNodeEnabled(final boolean ringNodeEnabled) {
        this.ringNodeEnabled = ringNodeEnabled;
        calcDifferentTypes();
    }

    public boolean isRingNodeEnabled() {
        return ringNodeEnabled;
    }

    public boolean isVisualizeSelectedNodesOnly() {
        return visualizeSelectedNodesOnly;
    }

    public void setVisualizeSelectedNodesOnly(boolean visualizeSelectedNodesOnly) {
        this.visualizeSelectedNodesOnly = visualizeSelectedNodesOnly;
    }

    public static GaussianSum createSimple(int molID, Molecule m, double[][] crd, int acceptNeighbor, int acceptProduct,
                                           double p, int[] atomTypes, boolean hydrogenFilter, NodeColor c, int ringSizeForCenters) {

        // Shortest paths feed acceptPairs; the molecule is passed to it only when hydrogenFilter
        // is set, which turns on the hydrogen rule.
        ShortestPath sp = new ShortestPath();
        sp.calculate(m);
        Molecule m2 = null;
        if (hydrogenFilter) m2 = m;
        List<int[]> acceptedAtomPairs = acceptPairs(m.getAtomCount(), sp, acceptNeighbor, m2);
        GaussianSum v = new GaussianSum(acceptProduct, acceptedAtomPairs, c);

        // A type array, when given, must hold exactly one entry per atom.
        if (atomTypes != null && m.getAtomCount() != atomTypes.length) {
            throw new IllegalStateException();
        }

        // lambda depends only on p. Because alpha = lambda / vdw^2, a radius of 2 gives one
        // quarter of the alpha of a radius of 1.
        double lambda = 1.7671458676442586 * p * p;
        lambda = Math.pow(lambda, GaussianSum.EXPONENT);

        for (int j = 0; j < m.getAtomCount(); j++) {
            double vdw = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno());
            // Lone pairs get a fixed radius of 1.5 instead of the periodic-table value.
            if (m.getAtom(j).getAtno() == MolAtom.LP) vdw = 1.5;

            double alpha = lambda / (vdw * vdw);
            int att = 0;
            if (atomTypes != null) att = atomTypes[j];

            AtomicGaussian a = new AtomicGaussian(p, alpha, crd[j], j, molID, att, m.getAtom(j).getAtno());
            a.setVanDerWaalsRadius(vdw);

            // add forms products of this atom with earlier nodes before appending it, so products
            // are interleaved with atoms until the sort.
            v.add(a);
            v.updateMargin(vdw);
        }

        // Sorting moves single-atom nodes to the front in atom order. Later code then reads
        // sum.get(j) as the Gaussian of atom j and treats positions from realAtomCount on as
        // products.
        v.sort();
        v.realAtomCount = m.getAtomCount();
        v.multicenterNodeCount = 0;
        // Ring centers come only when the size argument exceeds 2; symmetric neighbour groups are
        // always added, and both append to the tail counted by multicenterNodeCount.
        if (ringSizeForCenters > 2) {
            v.addRingCenterNodes(m, ringSizeForCenters);
        }
        v.addSymmetricMulticenterNodes(m);

        return v;
    }

    /**
     * Must follow creation: selection reads the multicenter tail, and type scales are set on every
     * product.
     */
    public void initSelectionAndTypes() {
        setSelectedNodes();
        calcDifferentTypes();
    }

    /**
     * Appends one center node per aromatic ring, then one per aliphatic ring of size 3 up to
     * ringSize - 1. For example, ringSize 7 covers rings of 3 to 6 atoms. Every center uses the
     * fixed radius 1.41 and the same lambda formula as atoms.
     */
    private void addRingCenterNodes(Molecule m, int ringSize) {

        double p = P;
        double lambda = 1.7671458676442586 * p * p;
        lambda = Math.pow(lambda, GaussianSum.EXPONENT);
        double vdw = 1.41;
        double alpha = lambda / (vdw * vdw);

        TopologyAnalyser top = new TopologyAnalyser();
        top.setLicenseEnvironment("3D Alignment");
        top.setMolecule(m, 1);

        int[][] ringAromatic = top.aromaticRings();
        if (ringAromatic != null) {
            for (int i = 0; i < ringAromatic.length; i++) {
                AtomicGaussian[] ringNodes = new AtomicGaussian[ringAromatic[i].length];
                for (int j = 0; j < ringNodes.length; j++) {
                    // Ring atom indices are used directly as list positions, which holds because
                    // atoms are sorted first in atom order.
                    ringNodes[j] = (AtomicGaussian) get(ringAromatic[i][j]);
                }

                int ringCenterType = Pharmacophore3D.AROMATIC_RINGCENTER;
                // The new node's index is the current list size, the position it takes when
                // appended on the next line.
                MultiCenterGaussian a = new MultiCenterGaussian(sum.get(0).getMolID(), p, alpha, ringNodes, ringCenterType, sum.size());
                a.setVanDerWaalsRadius(vdw);
                sum.add(a);
                ++multicenterNodeCount;
            }
        }

        for (int rs = 3; rs < ringSize; ++rs) {
            int[][] ringAliphatic = top.aliphaticRings(rs);
            if (ringAliphatic != null) {
                for (int i = 0; i < ringAliphatic.length; i++) {
                    AtomicGaussian[] ringNodes = new AtomicGaussian[ringAliphatic[i].length];
                    for (int j = 0; j < ringNodes.length; j++) {
                        ringNodes[j] = (AtomicGaussian) get(ringAliphatic[i][j]);
                    }

                    int ringCenterType = Pharmacophore3D.ALIPHATIC_RINGCENTER;
                    MultiCenterGaussian a = new MultiCenterGaussian(sum.get(0).getMolID(), p, alpha, ringNodes, ringCenterType, sum.size());
                    a.setVanDerWaalsRadius(vdw);
                    sum.add(a);
                    ++multicenterNodeCount;
                }
            }
        }
    }

    /**
     * Running tally of one type among an atom's neighbours; count starts at 1 because an entry is
     * created on the first sighting.
     */
    private class TypeCount {
        int type;
        int count;

        public TypeCount(final int type) {
            count = 1;
            this.type = type;
        }

        public String toString() {
            return color.typeLabel(type) + " count: " + count;
        }
    }

    /**
     * For every atom with at least two neighbours, finds selected neighbour types that occur more
     * than once and adds one MultiCenterGaussian over those neighbours. For example, an atom
     * bonded to two neighbours of the same selected type gets one node spanning both.
     */
    private void addSymmetricMulticenterNodes(Molecule m) {
        int[][] ctab = m.getCtab();

        for (int i = 0; i < realAtomCount; ++i) {
            if (ctab[i].length > 1) {
                int max = 0;
                List<TypeCount> tc = new ArrayList<TypeCount>();
                for (int j = 0; j < ctab[i].length; ++j) {
                    AtomicGaussian aj = (AtomicGaussian) sum.get(ctab[i][j]);
                    // Types are compared with the shape label removed, so neighbours differing
                    // only in that label are grouped together.
                    int type = color.withoutShapeLabel(aj.getType());
                    if (color.isSelected(type)) {
                        boolean added = false;
                        for (int k = 0; k < tc.size() && !added; ++k) {
                            TypeCount typeCount = tc.get(k);
                            if (typeCount.type == type) {
                                added = true;
                                typeCount.count++;
                                // max changes only on an increment, so max > 1 exactly when some
                                // type was seen at least twice.
                                if (max < typeCount.count) {
                                    max = typeCount.count;
                                }
                            }

                        }

                        if (!added) {
                            tc.add(new TypeCount(type));
                        }
                    }
                }

                if (max > 1) {
                    for (int j = 0; j < tc.size(); ++j) {
                        TypeCount typeCount = tc.get(j);
                        if (typeCount.count > 1) {
                            AtomicGaussian[] ags = new AtomicGaussian[typeCount.count];
                            int pos = 0;
                            double alpha = 0;
                            int type = 0;
                            int orig = 0;
                            double vdw = 0;
                            // Collects the neighbours of this type in ctab order; alpha, type,
                            // original type and radius for the group come from the last one found.
                            for (int k = 0; k < ctab[i].length; ++k) {
                                AtomicGaussian agk = (AtomicGaussian) sum.get(ctab[i][k]);
                                int typeK = color.withoutShapeLabel(agk.getType());
                                if (typeK == typeCount.type) {
                                    ags[pos++] = agk;
                                    alpha = agk.a;
                                    type = typeK;
                                    orig = agk.getOriginalAtomType();
                                    vdw = agk.getVanDerWaalsRadius();
                                }
                            }

                            MultiCenterGaussian mu = new MultiCenterGaussian(sum.get(0).molID, P, alpha, ags, type, sum.size());
                            mu.setOriginalAtomType(orig);
                            mu.setVanDerWaalsRadius(vdw);
                            sum.add(mu);
                            ++multicenterNodeCount;
                        }
                    }
                }
            }
        }

    }


    /**
     * Selects each atom whose type the color scheme selects. Atoms inside a non-ring multicenter
     * node are then deselected, so a symmetric group stands in for its members.
     */
    private void setSelectedNodes() {
        for (int i = 0; i < realAtomCount; ++i) {
            AtomicGaussian ag = (AtomicGaussian) sum.get(i);
            ag.setSelected(color.isSelected(ag.getType()));
        }

        for (int j = sum.size()-multicenterNodeCount; j < sum.size(); ++j) {
            MultiCenterGaussian a1 = (MultiCenterGaussian) sum.get(j);
            if (!color.isSameType(a1.getType(), Pharmacophore3D.ALIPHATIC_RINGCENTER)
                    && !color.isSameType(a1.getType(), Pharmacophore3D.AROMATIC_RINGCENTER)) {

                for (AtomicGaussian a : a1.getMembers()) {
                    a.setSelected(false);
                }
            }
        }
    }

    /**
     * Passes the flag to every node, including products and multicenter nodes.
     */
    public void bigSoft(boolean b) {

        for (int i = 0; i < sum.size(); i++) {
            MolecularGaussian mg = sum.get(i);
            mg.bigAndSoft(b);
        }
    }

    public int getRealAtomCount() {
        return realAtomCount;
    }

    public int getMulticenterNodeCount() {
        return multicenterNodeCount;
    }

    /**
     * For each pair node i, looks for a later node j sharing exactly one atom with it. It takes
     * the node over the atoms of j not in i and appends that node's product with i. For example,
     * pairs {0,1} and {1,2} share atom 1, leave {2}, and yield a product over {0,1,2}.
     */
    private void makeTripleCorrection() {

        // stop is fixed first, so nodes appended here are not scanned again in this pass.
        int stop = sum.size();

        BitSet iBits = new BitSet();
        BitSet jBits = new BitSet();
        for (int i = 0; i < stop - 1; i++) {
            if (sum.get(i).getMemberCount() == 2) {
                for (int j = i + 1; j < stop; j++) {

                    if (sum.get(i).getMemberCount() == 2) {

                        MolecularGaussianProduct mi = (MolecularGaussianProduct) sum.get(i);
                        MolecularGaussianProduct mj = (MolecularGaussianProduct) sum.get(j);

                        iBits.clear();
                        jBits.clear();
                        mi.markAtoms(iBits);
                        mj.markAtoms(jBits);

                        iBits.and(jBits);
                        if (iBits.cardinality() == 1) {
                            // iBits now holds only the shared atom, so xor strips it from jBits
                            // and leaves the atoms of j not in i.
                            jBits.xor(iBits);
                            AtomicGaussian a = (AtomicGaussian) get(jBits);
                            MolecularGaussianProduct prod = MolecularGaussianProduct.create(a, mi);
                            if (prod != null) {
                                sum.add(prod);
                            }
                        }
                    }

                }
            }
        }
    }

    public int[] getDifferentTypes() {
        return differentTypes;
    }

    /**
     * Builds the type list, then gives each product the fraction of its member atoms matching each
     * type. For example, with members {2,5} where only atom 5 matches type t, the scale for t is
     * 0.5.
     */
    private void calcDifferentTypes() {

        if (getRealAtomCount() == 0) throw new IllegalStateException();

        BitSet singleTypes = new BitSet();
        for (int i = 0; i < getRealAtomCount(); i++) {
            color.markSingleTypes(singleTypes, sum.get(i).getType());
        }

        boolean arom=false;
        boolean aliph=false;
        // Only the multicenter tail is scanned for ring centers; each ring-center kind adds at
        // most one entry however many rings exist.
        for (int i = sum.size()-multicenterNodeCount; i < sum.size(); i++) {
            MultiCenterGaussian mu = (MultiCenterGaussian) sum.get(i);
            if (NodeColor.isAliphaticRingCenter(mu.getType())) aliph=true;
            if (NodeColor.isAromaticRingCenter(mu.getType())) arom=true;
        }

        int typeCount = singleTypes.cardinality();
        if (arom) typeCount++;
        if (aliph) typeCount++;
        differentTypes = new int[typeCount];

        typeCount = 0;
        for (int i = 0; i < singleTypes.length(); i++) {
            if (singleTypes.get(i)) differentTypes[typeCount++] = i;
        }
        if (arom) differentTypes[typeCount++] = Pharmacophore3D.AROMATIC_RINGCENTER;
        if (aliph) differentTypes[typeCount++] = Pharmacophore3D.ALIPHATIC_RINGCENTER;

        for (MolecularGaussian mg : sum) {
            if (mg instanceof MolecularGaussianProduct) {
                MolecularGaussianProduct p = (MolecularGaussianProduct) mg;
                double[] typeScales = new double[differentTypes.length];

                for (int j = 0; j < differentTypes.length; j++) {
                    typeCount = 0;
                    // Member bits are atom indices read as list positions, which relies on atoms
                    // sitting first in sorted order.
                    for (int i = 0; i < p.members.length(); i++) {

                        if (p.members.get(i)) {
                            AtomicGaussian ag = (AtomicGaussian) sum.get(i);
                            if (ag.getMolID() != p.getMolID()) throw new IllegalStateException();
                            if (color.isSameType(ag.getType(), differentTypes[j])) typeCount++;
                        }

                    }
                    // Divides by the member count, so each scale lies between 0 and 1.
                    typeScales[j] = ((double) typeCount) / p.members.cardinality();
                }
                p.setPossibleTypes(differentTypes);
                p.setTypeScales(typeScales);
            }
        }
    }

    /**
     * Pairs with no hydrogen always pass. Otherwise the hydrogen's first connection-table entry
     * must be the other atom; when both are hydrogens, atom j is checked against i.
     */
    private static boolean acceptCriteriumHydrogen(Molecule m, int i, int j) {
        if (m.getAtom(i).getAtno() != 1 && m.getAtom(j).getAtno() != 1) return true;
        int hIndex = -1;
        int other = -1;
        if (m.getAtom(i).getAtno() == 1) {
            hIndex = i;
            other = j;
        }
        if (m.getAtom(j).getAtno() == 1) {
            hIndex = j;
            other = i;
        }
        return m.getCtab()[hIndex][0] == other;
    }

    /**
     * Lists index pairs i < j whose minDist is below acceptLimit, after the optional hydrogen
     * rule. With acceptLimit 2 only pairs at distance 0 or 1 pass. A limit of 1 returns null,
     * which isAcceptable treats as accept-all.
     */
    private static List<int[]> acceptPairs(int atomCount, ShortestPath sp, int acceptLimit, Molecule m) {
        if (acceptLimit == 1) return null;
        ArrayList<int[]> acceptedAtomPairs = new ArrayList<int[]>();

        for (int i = 0; i < atomCount - 1; i++) {
            for (int j = i + 1; j < atomCount; j++) {
                boolean hAcc = true;
                if (m != null && !acceptCriteriumHydrogen(m, i, j)) hAcc = false;
                if (hAcc) {
                    int n = sp.minDist(i, j);
                    if (n < acceptLimit) acceptedAtomPairs.add(new int[]{i, j});
                }
            }
        }
        return acceptedAtomPairs;
    }

    /**
     * Starts with an empty node list; nodes arrive through add.
     */
    private GaussianSum(int evalLimit, List<int[]> acceptedAtomPairs, NodeColor c) {
        super(c);
        productLimit = evalLimit;
        this.acceptedAtomPairs = acceptedAtomPairs;
        sum = new ArrayList<MolecularGaussian>();
    }

    public String toString() {
        String s = "";
        for (MolecularGaussian g : sum) {
            s += g.toString() + "\n";
        }
        return s;
    }

    /**
     * Raises the grid margin to the radius plus 0.1 only when the radius exceeds the current
     * margin; the margin never shrinks here.
     */
    public void updateMargin(double vdw) {
        if (margin < vdw) {
            margin = (float) (vdw + 0.1);
        }
    }

    /**
     * Appends the new atom after combining it with each node present on entry whose member count
     * is below productLimit and which passes isAcceptable. Without a pair filter or size cap,
     * adding atom 2 to [a0, a1, a0a1] appends a2a0, a2a1, a2a0a1, then a2, so n atoms give 2^n - 1
     * nodes.
     */
    public void add(final AtomicGaussian g) {
        if (margin < g.getA()) margin = (float) (g.getA() + 0.1);

        int count = 0;
        // The bound is taken before the loop, so products appended during it are not combined with
        // the same atom again.
        int max = sum.size();
        while (count < max) {
            MolecularGaussian gs = sum.get(count++);
            if (gs.getMemberCount() < productLimit) {
                if (isAcceptable(g, gs)) {
                    MolecularGaussianProduct prod = MolecularGaussianProduct.create(g, gs);
                    if (prod != null) sum.add(prod);
                }
            }
        }
        // realAtomCount counts every atom added this way.
        sum.add(g);
        ++realAtomCount;
    }

    public void sort() {
        Collections.sort(sum, new SumComparator());
    }

    /**
     * Orders by member count, then orders two real atoms by first atom sequence; other ties
     * compare equal and keep their order, since Collections.sort is stable.
     */
    private static class SumComparator implements Comparator<MolecularGaussian> {
        public int compare(MolecularGaussian o1, MolecularGaussian o2) {
            if (o1.getMemberCount() < o2.getMemberCount()) {
                return -1;
            } else {
                if (o1.getMemberCount() > o2.getMemberCount()) {
                    return 1;
                }
                if (o1.isRealAtom() && o2.isRealAtom()) {
                    int a1 = o1.getFirstAtomSeq();
                    int a2 = o2.getFirstAtomSeq();

                    if (a1 < a2) {
                        return -1;
                    } else if (a1 > a2) {
                        return 1;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Walks the members of mg with the getFirstAtomSeq/getNextAtomSeq cursor until -1 and counts
     * stored pairs linking each member to the new atom. It accepts only when every member has such
     * a pair: for members {0,1} and new atom 3, both {0,3} and {1,3} must be listed.
     */
    private boolean isAcceptable(final AtomicGaussian ga, final MolecularGaussian mg) {
        if (acceptedAtomPairs == null) return true;
        int a2 = ga.getFirstAtomSeq();
        int a1 = mg.getFirstAtomSeq();
        int c = 0;
        while (a1 != -1) {

            for (int i = 0; i < acceptedAtomPairs.size(); i++) {
                int[] a = acceptedAtomPairs.get(i);
                if (a[0] == a1 && a[1] == a2) c++;
                if (a[1] == a1 && a[0] == a2) c++;
            }
            a1 = mg.getNextAtomSeq();
        }
        return c == mg.getMemberCount();
    }

    /**
     * Adds every node's integral, skipping multicenter nodes unless ring nodes are enabled.
     */
    public double integral() {
        double integral = 0;

        for (MolecularGaussian g : sum) {
            if (g instanceof MultiCenterGaussian && !ringNodeEnabled) {
                continue;
            } else {
                integral += g.integral();
            }

        }
        return integral;
    }

    /**
     * Same as the plain integral, but each node's integral is weighted by its scale for the given
     * type under the current color scheme.
     */
    public double integral(final int type) {
        double integral = 0;

        for (MolecularGaussian g : sum) {

            if (g instanceof MultiCenterGaussian && !ringNodeEnabled) {
                continue;
            } else {
                double tw = g.getTypeScale(type, color);
                integral += g.integral() * tw;
            }

        }
        return integral;
    }

    /**
     * In selected-only mode every selected node counts, multicenter ones included, whatever
     * ringNodeEnabled says; otherwise the ring-node gate applies.
     */
    public double value(final double[] crdPos) {
        double val = 0;


        for (MolecularGaussian g : sum) {
            if (!visualizeSelectedNodesOnly) {
                if (g instanceof MultiCenterGaussian && !ringNodeEnabled) {
                    continue;
                } else {
                    val += g.getValue(crdPos) * scaleVis;
                }
            } else {
                if (g.isSelected()) {
                    val += g.getValue(crdPos) * scaleVis;
                }
            }
        }
        return val;
    }

    /**
     * Updates the product block, between the atoms and the multicenter tail.
     */
    public void updateGaussianProducts() {
        for (int i = realAtomCount; i < sum.size()-multicenterNodeCount; i++) {
            Updatable p = (MolecularGaussianProduct) sum.get(i);
            p.update();
        }
    }

    /**
     * Updates only the multicenter tail.
     */
    public void updateRingCenters() {
        for (int i = sum.size()-multicenterNodeCount; i < sum.size(); i++) {
            Updatable p = (MultiCenterGaussian) sum.get(i);
            p.update();
        }
    }

    /**
     * Real atoms count when their type matches. Other nodes are weighted by their type scale, and
     * only a positive scale adds anything. In selected-only mode a selected node counts only on an
     * exact type match, with no scale.
     */
    public double value(final double[] crdPos, final int type, final NodeColor c) {
        double val = 0;

        for (MolecularGaussian g : sum) {

            if (!visualizeSelectedNodesOnly) {
                if (g instanceof MultiCenterGaussian && !ringNodeEnabled) {
                    continue;
                } else {
                    if (g.isRealAtom()) {
                        if (c.isSameType(type, g.getType())) val += g.getValue(crdPos) * scaleVis;
                    }
                    if (!g.isRealAtom()) {
                        MolecularGaussianProduct p = (MolecularGaussianProduct) g;
                        double scale = g.getTypeScale(type, c);
                        if (scale > 0) {
                            val += g.getValue(crdPos) * scale * scaleVis;
                        }
                    }
                }
            } else {
                if (g.isSelected()) {
                    if (c.isSameType(type, g.getType())) val += g.getValue(crdPos) * scaleVis;
                }
            }
        }
        return val;
    }

    public void setBin(float bin) {
        this.bin = bin;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * Samples the density on a grid spaced by bin covering the node extent plus margin on each
     * axis; type -1 samples the untyped value. For example, x from -3 to 5 with margin 2 and bin
     * 0.2 gives 12 / 0.2 = 60 points along x.
     */
    public VolumetricData volData(final int type) {

        double[] crdPos = new double[3];
        float[] step = {bin, bin, bin};
        float[][] axes = {{bin, 0, 0}, {0, bin, 0}, {0, 0, bin}};
        float[] origo = new float[3];

        origo[0] = (float) (getMinMax(0, false, type) - margin);
        double maxX = getMinMax(0, true, type) + margin;
        origo[1] = (float) (getMinMax(1, false, type) - margin);
        double maxY = getMinMax(1, true, type) + margin;
        origo[2] = (float) (getMinMax(2, false, type) - margin);
        double maxZ = getMinMax(2, true, type) + margin;

        // Sizes are truncated to whole points, so the last sample can fall short of the max bound.
        int sizeX = (int) ((maxX - origo[0]) / bin);
        int sizeY = (int) ((maxY - origo[1]) / bin);
        int sizeZ = (int) ((maxZ - origo[2]) / bin);

        int tot = sizeZ * sizeY * sizeX;
        System.err.println("total gridpoint : " + tot);
        System.err.println("Color: " + color.typeLabel(type));
        int c = 0;

        // The grid is indexed [z][y][x], while the loops run x outermost.
        float[][][] grid = new float[sizeZ][sizeY][sizeX];
        double last = Double.MAX_VALUE;
        DecimalFormat d = new DecimalFormat("0.");
        for (int ix = 0; ix < sizeX; ix++) {
            crdPos[0] = origo[0] + ix * bin;
            for (int iy = 0; iy < sizeY; iy++) {
                crdPos[1] = origo[1] + iy * bin;
                for (int iz = 0; iz < sizeZ; iz++) {

                    crdPos[2] = origo[2] + iz * bin;
                    if (type != -1) {

                        double v = value(crdPos, type, color);
                        grid[iz][iy][ix] = (float) v;
                    } else {
                        grid[iz][iy][ix] = (float) value(crdPos);
                    }
                    ++c;
                    double per = ((double) c) / tot * 100;
                    // per % 10 drops each time progress crosses a multiple of ten percent, which
                    // prints roughly every tenth; the first point always prints because last
                    // starts at Double.MAX_VALUE.
                    if (per % 10 < last) System.err.println(d.format(per) + "%");
                    last = per % 10;
                }
            }
        }
        crdPos = null;
        VolumetricData g = new VolumetricData(axes, step, origo, grid);
        return g;
    }

    /**
     * An atom index reads its own bit; any higher index is read as a product, which counts as
     * assigned when any of its member atoms is.
     */
    boolean isAssigned(int i) {
        if (i < realAtomCount) {
            return assigned.get(i);
        } else {
            MolecularGaussianProduct p = (MolecularGaussianProduct) sum.get(i);
            BitSet tmp = new BitSet();
            tmp.or(p.members);
            tmp.and(assigned);
            return tmp.cardinality() > 0;
        }
    }

    /**
     * One set bit means one atom: length() - 1 is that bit's index, and the node there must carry
     * the same atom sequence or the call throws. Several bits are matched by a linear search for a
     * node with exactly those members, giving null when none exists; an empty set throws.
     */
    public MolecularGaussian get(BitSet b) {
        if (b.cardinality() == 0) throw new IllegalStateException();
        if (b.cardinality() == 1) {
            AtomicGaussian a = (AtomicGaussian) sum.get(b.length() - 1);
            if (a.getFirstAtomSeq() != b.length() - 1) throw new IllegalStateException();
            return a;
        } else {
            for (int i = realAtomCount; i < sum.size(); i++) {
                MolecularGaussianProduct p = (MolecularGaussianProduct) sum.get(i);
                if (b.equals(p.members)) return p;
            }
        }
        return null;
    }
}
