package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Tetrahedral parity, CIP chirality and cis/trans candidates of molecule graphs. Parities are
 * in the molfile convention: ligands numbered by index, hydrogens last; 1 (odd) if ligands
 * 1, 2, 3 run clockwise with ligand 4 pointing away, 2 (even) otherwise. CIP priorities are
 * ranked by exploring the hierarchical digraph sphere by sphere (atomic number, then mass).
 */
final class Stereo {

    static final int CHIRALITY_R = 16;
    static final int CHIRALITY_S = 8;
    static final int CHIRALITY_EITHER = 3;

    private static final int MAX_DEPTH = 16;
    private static final int MAX_NODES = 4000;

    private Stereo() {
    }

    /**
     * The ligands of a center in index order with hydrogens last; null stands for an implicit
     * hydrogen. Returns null if the atom is no tetrahedral center.
     */
    private static MolAtom[] indexOrderedLigands(MoleculeGraph g, int i) {
        MolAtom a = g.getAtom(i);
        if (a.getAtno() >= MolAtom.LIST || a.getAtno() <= 1) {
            return null;
        }
        int[][] ctab = g.getCtab();
        int[] nb = ctab[i];
        int h = a.getImplicitHcount();
        if (nb.length + h != 4 || nb.length < 3) {
            return null;
        }
        Integer[] order = new Integer[nb.length];
        for (int k = 0; k < nb.length; k++) {
            order[k] = nb[k];
        }
        Arrays.sort(order, Comparator.comparingLong(j -> (g.getAtom(j).getAtno() == 1 ? 1L << 40 : 0) + j));
        MolAtom[] res = new MolAtom[4];
        for (int k = 0; k < nb.length; k++) {
            res[k] = g.getAtom(order[k]);
        }
        return res;
    }

    static int parity(MoleculeGraph g, int i) {
        MolAtom[] lig = indexOrderedLigands(g, i);
        if (lig == null) {
            return 0;
        }
        MolAtom c = g.getAtom(i);
        if (g.getDim() == 0 || !g.hasCoordinates()) {
            return c.localParity;
        }
        double[][] p = new double[4][];
        boolean wedge = g.getDim() == 3;
        for (int k = 0; k < 4; k++) {
            MolAtom l = lig[k];
            if (l == null) {
                p[k] = new double[] {c.getX(), c.getY(), c.getZ()};
                continue;
            }
            double z = l.getZ();
            if (g.getDim() == 2) {
                z = 0;
                MolBond b = c.getBondTo(l);
                if (b != null && b.getAtom1() == c) {
                    int s = b.getFlags() & MolBond.STEREO1_MASK;
                    if (s == MolBond.WAVY) {
                        return 0;
                    } else if (s == MolBond.UP) {
                        z = 1;
                        wedge = true;
                    } else if (s == MolBond.DOWN) {
                        z = -1;
                        wedge = true;
                    }
                }
            }
            p[k] = new double[] {l.getX(), l.getY(), z};
        }
        if (!wedge) {
            return 0;
        }
        double[] a = sub(p[0], p[3]), b = sub(p[1], p[3]), d = sub(p[2], p[3]);
        double det = a[0] * (b[1] * d[2] - b[2] * d[1]) - a[1] * (b[0] * d[2] - b[2] * d[0])
                + a[2] * (b[0] * d[1] - b[1] * d[0]);
        if (Math.abs(det) < 1e-9) {
            return 0;
        }
        return det < 0 ? 1 : 2;
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * Returns the ligands of a stereocenter in decreasing CIP priority (null for an implicit
     * hydrogen), or null if two ligands have the same priority.
     */
    static MolAtom[] cipOrderedLigands(MoleculeGraph g, int i) {
        MolAtom[] lig = indexOrderedLigands(g, i);
        if (lig == null) {
            return null;
        }
        MolAtom c = g.getAtom(i);
        List<MolAtom> l = new ArrayList<MolAtom>(Arrays.asList(lig));
        Comparator<MolAtom> cmp = (x, y) -> compareBranches(g, c, y, x);
        l.sort(cmp);
        for (int k = 1; k < 4; k++) {
            if (cmp.compare(l.get(k - 1), l.get(k)) == 0) {
                return null;
            }
        }
        return l.toArray(new MolAtom[4]);
    }

    static int chirality(MoleculeGraph g, int i) {
        MolAtom[] idx = indexOrderedLigands(g, i);
        if (idx == null) {
            return 0;
        }
        MolAtom[] cip = cipOrderedLigands(g, i);
        if (cip == null) {
            return 0;
        }
        int p = parity(g, i);
        if (p != 1 && p != 2) {
            return CHIRALITY_EITHER;
        }
        boolean odd = permutationOdd(idx, cip);
        int pc = odd ? 3 - p : p;
        return pc == 1 ? CHIRALITY_R : CHIRALITY_S;
    }

    private static boolean permutationOdd(MolAtom[] from, MolAtom[] to) {
        int[] perm = new int[4];
        for (int k = 0; k < 4; k++) {
            for (int j = 0; j < 4; j++) {
                if (to[j] == from[k]) {
                    perm[k] = j;
                }
            }
        }
        int inv = 0;
        for (int a = 0; a < 4; a++) {
            for (int b = a + 1; b < 4; b++) {
                if (perm[a] > perm[b]) {
                    inv++;
                }
            }
        }
        return (inv & 1) == 1;
    }

    static boolean setChirality(MoleculeGraph g, int i, int c) {
        if (c != CHIRALITY_R && c != CHIRALITY_S) {
            MolAtom a = g.getAtom(i);
            a.localParity = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (b.getAtom1() == a) {
                    b.setFlags(0, MolBond.STEREO1_MASK);
                }
            }
            return true;
        }
        MolAtom[] idx = indexOrderedLigands(g, i);
        MolAtom[] cip = cipOrderedLigands(g, i);
        if (idx == null || cip == null) {
            return false;
        }
        boolean odd = permutationOdd(idx, cip);
        int pc = c == CHIRALITY_R ? 1 : 2;
        int p = odd ? 3 - pc : pc;
        MolAtom a = g.getAtom(i);
        a.localParity = p;
        if (g.getDim() == 2 && g.hasCoordinates()) {
            if (!wedgeForParity(g, i, p)) {
                return false;
            }
        } else if (g.getDim() == 3 && g.hasCoordinates() && parity(g, i) != p) {
            // mirror the ligand with the lowest priority through the center
            MolAtom l = cip[3];
            if (l == null || l.getBondCount() != 1) {
                return false;
            }
            l.setXYZ(2 * a.getX() - l.getX(), 2 * a.getY() - l.getY(), 2 * a.getZ() - l.getZ());
        }
        g.changed();
        return true;
    }

    /**
     * Sets the wedges at a 2D center so that its parity becomes p: adds a wedge if the center
     * has none, flips the wedges if the parity is the other one.
     */
    static boolean wedgeForParity(MoleculeGraph g, int i, int p) {
        MolAtom a = g.getAtom(i);
        int cur = parity(g, i);
        if (cur == 0) {
            MolBond w = null;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (b.getType() != MolBond.SINGLE || !g.contains(b)) {
                    continue;
                }
                MolAtom o = b.getOtherAtom(a);
                if (b.getAtom1() == o && (b.getFlags() & MolBond.STEREO1_MASK) != 0) {
                    continue;
                }
                if (w == null || o.getAtno() == 1 || o.getBondCount() < w.getOtherAtom(a).getBondCount()) {
                    w = b;
                }
            }
            if (w == null) {
                return false;
            }
            if (w.atom1 != a) {
                w.atom2 = w.atom1;
                w.atom1 = a;
            }
            w.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
            cur = parity(g, i);
        }
        if (cur != p) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                if (b.getAtom1() == a) {
                    int s = b.getFlags() & MolBond.STEREO1_MASK;
                    if (s == MolBond.UP) {
                        b.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                    } else if (s == MolBond.DOWN) {
                        b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                    }
                }
            }
        }
        return true;
    }

    /**
     * True if the bond is a double bond whose ends each carry two different substituents (or
     * one substituent), outside small rings.
     */
    static boolean isCisTransCandidate(MoleculeGraph g, MolBond b) {
        if (b.getType() != MolBond.DOUBLE) {
            return false;
        }
        int bi = g.indexOf(b);
        if (bi >= 0 && g.isRingBond(bi)) {
            int a1 = g.indexOf(b.getAtom1());
            int s = g.getSmallestRingSizeForIdx(a1);
            if (s > 0 && s < 8) {
                return false;
            }
        }
        return endOk(g, b.getAtom1(), b.getAtom2()) && endOk(g, b.getAtom2(), b.getAtom1());
    }

    private static boolean endOk(MoleculeGraph g, MolAtom end, MolAtom other) {
        List<MolAtom> subs = new ArrayList<MolAtom>();
        for (int k = 0; k < end.getBondCount(); k++) {
            MolAtom l = end.getLigand(k);
            if (l != other) {
                subs.add(l);
            }
        }
        int h = end.getImplicitHcount();
        if (end.getAtno() == 7 && end.getCharge() == 0 && subs.size() == 1 && h == 0) {
            h = 1; // the lone pair of an imine nitrogen (oximes, hydrazones, azo compounds)
        }
        if (subs.size() + h != 2 || subs.isEmpty()) {
            return false;
        }
        MolAtom x = subs.get(0);
        MolAtom y = subs.size() > 1 ? subs.get(1) : null;
        return compareBranches(g, end, x, y) != 0;
    }

    // ------------------------------------------------------------------ CIP digraph

    private static final class Node {
        final int atno;
        final int mass;
        final MolAtom atom;
        final Node parent;
        final boolean duplicate;

        Node(MolAtom atom, int atno, int mass, Node parent, boolean duplicate) {
            this.atom = atom;
            this.atno = atno;
            this.mass = mass;
            this.parent = parent;
            this.duplicate = duplicate;
        }

        boolean onPath(MolAtom a) {
            for (Node n = this; n != null; n = n.parent) {
                if (n.atom == a) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Node node(MolAtom a, Node parent, boolean dup) {
        if (a == null) {
            return new Node(null, 1, 1, parent, true);
        }
        int atno = a.getAtno() >= MolAtom.LIST ? 0 : a.getAtno();
        int mass = a.getMassno() > 0 ? a.getMassno() : PeriodicSystem.getMostFrequentNaturalIsotope(atno);
        return new Node(a, atno, mass, parent, dup);
    }

    private static List<Node> children(Node n) {
        List<Node> res = new ArrayList<Node>();
        if (n.duplicate || n.atom == null) {
            return res;
        }
        MolAtom a = n.atom;
        MolAtom from = n.parent == null ? null : n.parent.atom;
        for (int k = 0; k < a.getBondCount(); k++) {
            MolBond b = a.getBond(k);
            MolAtom l = b.getOtherAtom(a);
            int order = bondOrder(b);
            if (l == from) {
                for (int d = 1; d < order; d++) {
                    res.add(node(l, n, true));
                }
                continue;
            }
            boolean ring = n.onPath(l);
            res.add(node(l, n, ring));
            for (int d = 1; d < order; d++) {
                res.add(node(l, n, true));
            }
        }
        for (int h = a.getImplicitHcount(); h > 0; h--) {
            res.add(new Node(null, 1, 1, n, true));
        }
        res.sort((x, y) -> x.atno != y.atno ? y.atno - x.atno : y.mass - x.mass);
        return res;
    }

    private static int bondOrder(MolBond b) {
        switch (b.getType()) {
            case MolBond.DOUBLE:
                return 2;
            case MolBond.TRIPLE:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Compares the CIP priority of two ligands x and y of a center (null is an implicit
     * hydrogen): positive if x ranks higher.
     */
    static int compareBranches(MoleculeGraph g, MolAtom center, MolAtom x, MolAtom y) {
        Node root = new Node(center, 0, 0, null, false);
        Node nx = node(x, root, false);
        Node ny = node(y, root, false);
        for (int rule = 0; rule < 2; rule++) {
            List<List<Node>> lx = new ArrayList<List<Node>>();
            List<List<Node>> ly = new ArrayList<List<Node>>();
            lx.add(List.of(nx));
            ly.add(List.of(ny));
            int total = 0;
            for (int depth = 0; depth < MAX_DEPTH && total < MAX_NODES; depth++) {
                int c = compareSphere(lx, ly, rule);
                if (c != 0) {
                    return c;
                }
                lx = expand(lx, rule);
                ly = expand(ly, rule);
                int sx = size(lx), sy = size(ly);
                total += sx + sy;
                if (sx == 0 && sy == 0) {
                    break;
                }
            }
        }
        return 0;
    }

    private static int size(List<List<Node>> l) {
        int s = 0;
        for (List<Node> g : l) {
            s += g.size();
        }
        return s;
    }

    private static List<List<Node>> expand(List<List<Node>> sphere, int rule) {
        List<List<Node>> next = new ArrayList<List<Node>>();
        for (List<Node> group : sphere) {
            // atoms that tie are explored in the order of their own sets, the higher first
            List<Node> ranked = new ArrayList<Node>(group);
            ranked.sort((x, y) -> x.atno != y.atno ? y.atno - x.atno : x.mass != y.mass ? y.mass - x.mass
                    : compareSphere(List.of(children(y)), List.of(children(x)), rule));
            for (Node n : ranked) {
                next.add(children(n));
            }
        }
        return next;
    }

    private static int compareSphere(List<List<Node>> a, List<List<Node>> b, int rule) {
        int n = Math.max(a.size(), b.size());
        for (int i = 0; i < n; i++) {
            List<Node> ga = i < a.size() ? a.get(i) : List.of();
            List<Node> gb = i < b.size() ? b.get(i) : List.of();
            int m = Math.max(ga.size(), gb.size());
            for (int k = 0; k < m; k++) {
                int va = k < ga.size() ? (rule == 0 ? ga.get(k).atno : ga.get(k).mass) : -1;
                int vb = k < gb.size() ? (rule == 0 ? gb.get(k).atno : gb.get(k).mass) : -1;
                if (va != vb) {
                    return va > vb ? 1 : -1;
                }
            }
        }
        return 0;
    }
}
