package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plain stand-in for the structure analysis of name generation (the full nomenclature rules are
 * not served anywhere): it splits the structure into one part per fragment and recognizes only
 * saturated hydrocarbon chains with straight alkyl branches, carbocycles (benzene and
 * cycloalkanes) with straight alkyl substituents, and the aromatic fused systems of
 * {@link SpecialFusedRingSystem}; for anything else the caller falls back to the dictionary.
 */
class TopologyAnalyser {

    private final Molecule m;

    TopologyAnalyser(Molecule m) {
        this.m = m;
    }

    /**
     * @throws IllegalStateException for structures the stand-in does not name
     */
    Part[] analyse() {
        int[][] fragments = m.getFragments();
        Part[] parts = new Part[fragments.length];
        for (int f = 0; f < fragments.length; f++) {
            parts[f] = analyseFragment(fragments[f]);
        }
        return parts;
    }

    private static IllegalStateException unsupported() {
        return new IllegalStateException("Structure not supported by the name generator");
    }

    private Part analyseFragment(int[] atoms) {
        for (int a : atoms) {
            MolAtom atom = m.getAtom(a);
            if (atom.getAtno() != 6 || atom.getCharge() != 0 || atom.getRadicalCount() != 0) {
                throw unsupported();
            }
        }
        Molecule sub = SubmoleculeBuilder.build(atoms);
        int[][] rings = sub.getSSSR();
        if (rings.length == 0) {
            return alkane(sub, atoms);
        }
        RingSystem rs = new RingSystem(sub);
        if (rings.length == 1) {
            return cycle(sub, atoms, rs.getRings()[0]);
        }
        for (int i = 0; i < sub.getAtomCount(); i++) {
            if (!sub.isRingAtom(i)) {
                throw unsupported();
            }
        }
        for (int i = 0; i < sub.getBondCount(); i++) {
            if (sub.getBond(i).getType() != MolBond.AROMATIC) {
                throw unsupported();
            }
        }
        SpecialFusedRingSystem res = SpecialFusedRingSystem.create(sub, atoms, rs);
        if (res == null) {
            throw unsupported();
        }
        return res;
    }

    /** Global indices of the given atoms of the fragment copy. */
    private static int[] global(int[] fragmentAtoms, List<Integer> subIndices) {
        int[] res = new int[subIndices.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = fragmentAtoms[subIndices.get(i)];
        }
        return res;
    }

    private Part alkane(Molecule sub, int[] atoms) {
        for (int i = 0; i < sub.getBondCount(); i++) {
            if (sub.getBond(i).getType() != MolBond.SINGLE) {
                throw unsupported();
            }
        }
        List<Integer> chain = mainChain(sub);
        SimplePart parent = new Chain(SubmoleculeBuilder.build(global(atoms, chain)), false);
        attachBranches(sub, atoms, chain, parent);
        return parent;
    }

    private Part cycle(Molecule sub, int[] atoms, int[] ring) {
        List<Integer> order = new ArrayList<Integer>();
        for (int a : ring) {
            order.add(a);
        }
        boolean aromatic = false;
        for (int i = 0; i < sub.getBondCount(); i++) {
            MolBond b = sub.getBond(i);
            boolean inRing = order.contains(sub.indexOf(b.getAtom1())) && order.contains(sub.indexOf(b.getAtom2()));
            if (inRing && b.getType() == MolBond.AROMATIC) {
                aromatic = true;
            } else if (b.getType() != MolBond.SINGLE) {
                throw unsupported();
            }
        }
        if (aromatic && ring.length != 6) {
            throw unsupported();
        }
        SimplePart parent = new Cycle(SubmoleculeBuilder.build(global(atoms, order)));
        attachBranches(sub, atoms, order, parent);
        return parent;
    }

    /**
     * Attaches the atoms outside the parent as straight alkyl substituents.
     */
    private void attachBranches(Molecule sub, int[] atoms, List<Integer> parentAtoms, SimplePart parent) {
        for (int p = 0; p < parentAtoms.size(); p++) {
            MolAtom a = sub.getAtom(parentAtoms.get(p));
            for (MolAtom l : a.getLigands()) {
                int li = sub.indexOf(l);
                if (parentAtoms.contains(li)) {
                    continue;
                }
                List<Integer> branch = new ArrayList<Integer>();
                int prev = parentAtoms.get(p);
                int cur = li;
                while (cur != -1) {
                    branch.add(cur);
                    int next = -1;
                    for (MolAtom n : sub.getAtom(cur).getLigands()) {
                        int ni = sub.indexOf(n);
                        if (ni == prev) {
                            continue;
                        }
                        if (next != -1 || parentAtoms.contains(ni)) {
                            throw unsupported();
                        }
                        next = ni;
                    }
                    prev = cur;
                    cur = next;
                }
                parent.addSubstituent(new Chain(SubmoleculeBuilder.build(global(atoms, branch)), true), p);
            }
        }
    }

    /**
     * The longest chain of the tree with the most branches.
     */
    private static List<Integer> mainChain(Molecule t) {
        int n = t.getAtomCount();
        List<Integer> best = null;
        int bestBranches = -1;
        for (int s = 0; s < n; s++) {
            if (t.getAtom(s).getBondCount() > 1) {
                continue;
            }
            int[] prev = new int[n];
            int[] dist = new int[n];
            Arrays.fill(dist, -1);
            List<Integer> queue = new ArrayList<Integer>();
            queue.add(s);
            dist[s] = 0;
            prev[s] = -1;
            for (int q = 0; q < queue.size(); q++) {
                int u = queue.get(q);
                for (MolAtom l : t.getAtom(u).getLigands()) {
                    int v = t.indexOf(l);
                    if (dist[v] == -1) {
                        dist[v] = dist[u] + 1;
                        prev[v] = u;
                        queue.add(v);
                    }
                }
            }
            for (int e = 0; e < n; e++) {
                if (e == s || t.getAtom(e).getBondCount() > 1 && n > 1) {
                    continue;
                }
                List<Integer> path = new ArrayList<Integer>();
                for (int v = e; v != -1; v = prev[v]) {
                    path.add(0, v);
                }
                int branches = 0;
                for (int v : path) {
                    branches += t.getAtom(v).getBondCount() - (v == s || v == e ? 1 : 2);
                }
                if (best == null || path.size() > best.size() || path.size() == best.size() && branches > bestBranches) {
                    best = path;
                    bestBranches = branches;
                }
            }
        }
        if (best == null) {
            best = new ArrayList<Integer>();
            best.add(0);
        }
        return best;
    }
}
