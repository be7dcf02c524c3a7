package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.sss.search.MCES;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Library MCS clustering: a structure joins the cluster whose representant
 * has the largest common substructure with it (at least the minimum size of
 * the MCS method), and the representant becomes that common substructure;
 * otherwise it starts a cluster. The representants are clustered the same
 * way into the next level, until a level merges nothing.
 * <p>
 * The common substructure is a connected maximum common edge subgraph
 * (elements and bond types match) found by a bounded search, a stand-in for
 * the maximum common substructure engine of the search module: the bound
 * depends on the search mode, and the result may be smaller than the largest
 * one on big structures.
 */
public class LibraryMCS extends Clustor {

    /** A maximum common substructure method. */
    public interface MCS {
        /** Smallest common substructure (atoms) joining a cluster. */
        int getMinimumSize();

        /** The common substructure of two structures. */
        Molecule find(Molecule a, Molecule b);
    }

    /** The legacy method: a common substructure of a minimum size. */
    public static class OldMCS implements MCS {
        private int minimumCommonSize = 3;

        public void setMinimumCommonSize(int size) {
            minimumCommonSize = size;
        }

        public int getMinimumSize() {
            return minimumCommonSize;
        }

        public Molecule find(Molecule a, Molecule b) {
            return commonSubstructure(a, b, 20000);
        }
    }

    /** Maximum common edge substructure. */
    public static class NewMCES implements MCS {
        private int minComponentSize = 3;
        private MCES.SearchMode searchMode = MCES.SearchMode.FAST;
        private boolean keepLargestComponent = true;

        public void setMinComponentSize(int size) {
            minComponentSize = size;
        }

        public void setSearchMode(MCES.SearchMode mode) {
            searchMode = mode;
        }

        /**
         * Only the largest (connected) component is found; false is kept as
         * a setting.
         */
        public void setKeepLargestComponent(boolean keep) {
            keepLargestComponent = keep;
        }

        public boolean isKeepLargestComponent() {
            return keepLargestComponent;
        }

        public int getMinimumSize() {
            return minComponentSize;
        }

        public Molecule find(Molecule a, Molecule b) {
            int budget = searchMode == MCES.SearchMode.FAST ? 20000
                    : searchMode == MCES.SearchMode.STANDARD ? 200000 : Integer.MAX_VALUE;
            return commonSubstructure(a, b, budget);
        }
    }

    private MCS mcs = new NewMCES();
    private int lookahead = Integer.MAX_VALUE;

    public LibraryMCS(ChemFormatFactory cff) {
        super(cff);
    }

    public String getShortName() {
        return "LIBMCS";
    }

    /** Number of clusters (the largest first) a structure is compared with. */
    public void setLookahead(int lookahead) {
        this.lookahead = lookahead;
    }

    public void setMCS(MCS mcs) {
        this.mcs = mcs;
    }

    @Override
    protected boolean needsLeaves() {
        return true;
    }

    @Override
    protected void allImportFinished() {
        List<ClusterNode> level = new ArrayList<ClusterNode>();
        for (Leaf leaf : hc.getLeaves()) {
            ClusterNode node = place(level, 1, heavy(leaf.getMolecule()));
            node.addLeaf(leaf);
        }
        int l = 1;
        while (level.size() > 1) {
            List<ClusterNode> next = new ArrayList<ClusterNode>();
            for (ClusterNode c : level) {
                place(next, l + 1, c.getRepresentant()).addChild(c);
            }
            if (next.size() == level.size()) {
                // nothing merged: the level is dropped again
                hc.removeTopLevel();
                for (ClusterNode c : level) {
                    c.parent = null;
                }
                break;
            }
            level = next;
            l++;
        }
        hc.attachTopLevel();
    }

    /**
     * Finds the cluster of a level a structure joins, updating its
     * representant, or creates one.
     */
    private ClusterNode place(List<ClusterNode> level, int levelIndex, Molecule mol) {
        List<ClusterNode> candidates = new ArrayList<ClusterNode>(level);
        Collections.sort(candidates, new Comparator<ClusterNode>() {
            public int compare(ClusterNode x, ClusterNode y) {
                return y.getSize() - x.getSize();
            }
        });
        ClusterNode best = null;
        Molecule bestCommon = null;
        for (int i = 0; i < candidates.size() && i < lookahead; i++) {
            ClusterNode c = candidates.get(i);
            Molecule common = mcs.find(c.getRepresentant(), mol);
            if (common.getAtomCount() >= mcs.getMinimumSize()
                    && (bestCommon == null || common.getAtomCount() > bestCommon.getAtomCount())) {
                best = c;
                bestCommon = common;
            }
        }
        if (best != null) {
            best.representant = bestCommon;
            return best;
        }
        ClusterNode node = hc.createCluster(levelIndex, mol);
        level.add(node);
        return node;
    }

    private static Molecule heavy(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.implicitizeHydrogens(0);
        return m;
    }

    /**
     * The connected common edge subgraph of two structures found within a
     * search budget, as part of the first structure.
     */
    static Molecule commonSubstructure(Molecule a, Molecule b, int budget) {
        Search s = new Search(a, b, budget);
        s.run();
        Molecule result = new Molecule();
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        for (int bi = 0; bi < a.getBondCount(); bi++) {
            if (!s.bestBonds[bi]) {
                continue;
            }
            MolBond bond = a.getBond(bi);
            MolAtom[] ends = {bond.getAtom1(), bond.getAtom2()};
            for (MolAtom e : ends) {
                if (!copies.containsKey(e)) {
                    MolAtom c = new MolAtom(e.getAtno());
                    c.setCharge(e.getCharge());
                    copies.put(e, c);
                    result.add(c);
                }
            }
            result.add(new MolBond(copies.get(ends[0]), copies.get(ends[1]), bond.getType()));
        }
        if (result.getAtomCount() == 0 && a.getAtomCount() > 0 && b.getAtomCount() > 0) {
            // no common bond: a common atom, if any
            for (int i = 0; i < a.getAtomCount(); i++) {
                for (int j = 0; j < b.getAtomCount(); j++) {
                    if (a.getAtom(i).getAtno() == b.getAtom(j).getAtno()) {
                        result.add(new MolAtom(a.getAtom(i).getAtno()));
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /** Depth first growth of bond mappings from every seed bond pair. */
    private static final class Search {
        private final Molecule a;
        private final Molecule b;
        private int budget;
        private final int[] atomMap;
        private final boolean[] usedB;
        private final boolean[] mappedBondsA;
        private final boolean[] excludedA;
        private final boolean[] usedBondsB;
        private int mappedCount = 0;
        boolean[] bestBonds;
        private int bestCount = 0;

        Search(Molecule a, Molecule b, int budget) {
            this.a = a;
            this.b = b;
            this.budget = budget;
            atomMap = new int[a.getAtomCount()];
            java.util.Arrays.fill(atomMap, -1);
            usedB = new boolean[b.getAtomCount()];
            mappedBondsA = new boolean[a.getBondCount()];
            excludedA = new boolean[a.getBondCount()];
            usedBondsB = new boolean[b.getBondCount()];
            bestBonds = new boolean[a.getBondCount()];
        }

        private boolean atomsMatch(MolAtom x, MolAtom y) {
            return x.getAtno() == y.getAtno();
        }

        private boolean bondsMatch(MolBond x, MolBond y) {
            return x.getType() == y.getType();
        }

        void run() {
            for (int i = 0; i < a.getBondCount() && budget > 0; i++) {
                MolBond x = a.getBond(i);
                for (int j = 0; j < b.getBondCount() && budget > 0; j++) {
                    MolBond y = b.getBond(j);
                    if (!bondsMatch(x, y)) {
                        continue;
                    }
                    tryPair(i, j, x.getAtom1(), x.getAtom2(), y.getAtom1(), y.getAtom2());
                    tryPair(i, j, x.getAtom1(), x.getAtom2(), y.getAtom2(), y.getAtom1());
                    if (bestCount == a.getBondCount() || bestCount == b.getBondCount()) {
                        return;
                    }
                }
            }
        }

        private void tryPair(int bi, int bj, MolAtom x1, MolAtom x2, MolAtom y1, MolAtom y2) {
            if (!atomsMatch(x1, y1) || !atomsMatch(x2, y2)) {
                return;
            }
            int i1 = a.indexOf(x1);
            int i2 = a.indexOf(x2);
            int j1 = b.indexOf(y1);
            int j2 = b.indexOf(y2);
            map(i1, j1);
            map(i2, j2);
            mappedBondsA[bi] = true;
            usedBondsB[bj] = true;
            mappedCount++;
            grow();
            mappedCount--;
            usedBondsB[bj] = false;
            mappedBondsA[bi] = false;
            unmap(i2, j2);
            unmap(i1, j1);
        }

        private void map(int i, int j) {
            atomMap[i] = j;
            usedB[j] = true;
        }

        private void unmap(int i, int j) {
            atomMap[i] = -1;
            usedB[j] = false;
        }

        private void grow() {
            if (--budget <= 0) {
                return;
            }
            if (mappedCount > bestCount) {
                bestCount = mappedCount;
                bestBonds = mappedBondsA.clone();
            }
            // the first unmapped bond of A touching the mapping
            for (int bi = 0; bi < a.getBondCount(); bi++) {
                if (mappedBondsA[bi] || excludedA[bi]) {
                    continue;
                }
                MolBond x = a.getBond(bi);
                int i1 = a.indexOf(x.getAtom1());
                int i2 = a.indexOf(x.getAtom2());
                if (atomMap[i1] < 0 && atomMap[i2] < 0) {
                    continue;
                }
                if (atomMap[i1] < 0) {
                    int t = i1;
                    i1 = i2;
                    i2 = t;
                }
                MolAtom y1 = b.getAtom(atomMap[i1]);
                for (int k = 0; k < y1.getBondCount() && budget > 0; k++) {
                    MolBond y = y1.getBond(k);
                    int bj = b.indexOf(y);
                    if (usedBondsB[bj] || !bondsMatch(x, y)) {
                        continue;
                    }
                    int j2 = b.indexOf(y.getOtherAtom(y1));
                    if (atomMap[i2] >= 0) {
                        if (atomMap[i2] != j2) {
                            continue;
                        }
                        mappedBondsA[bi] = true;
                        usedBondsB[bj] = true;
                        mappedCount++;
                        grow();
                        mappedCount--;
                        usedBondsB[bj] = false;
                        mappedBondsA[bi] = false;
                    } else if (!usedB[j2] && atomsMatch(a.getAtom(i2), b.getAtom(j2))) {
                        map(i2, j2);
                        mappedBondsA[bi] = true;
                        usedBondsB[bj] = true;
                        mappedCount++;
                        grow();
                        mappedCount--;
                        usedBondsB[bj] = false;
                        mappedBondsA[bi] = false;
                        unmap(i2, j2);
                    }
                }
                // this bond stays out of the mapping in the remaining branch
                excludedA[bi] = true;
                grow();
                excludedA[bi] = false;
                return;
            }
        }
    }
}
