package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rings of a ring system and how they are fused (share a bond); numbers the periphery of
 * ortho-fused systems. Rings are atom index arrays in ring order.
 */
class RingSystem {

    private final Molecule m;
    private final int[][] rings;

    RingSystem(Molecule m) {
        this.m = m;
        int[][] sssr = m.getSSSR();
        rings = new int[sssr.length][];
        for (int r = 0; r < sssr.length; r++) {
            rings[r] = ringOrder(sssr[r]);
        }
    }

    private int[] ringOrder(int[] atoms) {
        int[] res = new int[atoms.length];
        boolean[] used = new boolean[atoms.length];
        res[0] = atoms[0];
        used[0] = true;
        for (int k = 1; k < atoms.length; k++) {
            MolAtom prev = m.getAtom(res[k - 1]);
            for (int j = 0; j < atoms.length; j++) {
                if (!used[j] && prev.isBoundTo(m.getAtom(atoms[j]))) {
                    res[k] = atoms[j];
                    used[j] = true;
                    break;
                }
            }
        }
        return res;
    }

    int[][] getRings() {
        return rings;
    }

    private static int position(int[] ring, int atom) {
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == atom) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The rings fused to ring r: {other ring, first shared atom, second shared atom}.
     */
    int[][] getFusions(int r) {
        List<int[]> res = new ArrayList<int[]>();
        for (int s = 0; s < rings.length; s++) {
            if (s == r) {
                continue;
            }
            int[] shared = new int[2];
            int n = 0;
            for (int a : rings[r]) {
                if (position(rings[s], a) >= 0 && n < 2) {
                    shared[n++] = a;
                }
            }
            if (n == 2 && m.getAtom(shared[0]).isBoundTo(m.getAtom(shared[1]))) {
                res.add(new int[] {s, shared[0], shared[1]});
            }
        }
        return res.toArray(new int[0][]);
    }

    /**
     * The rings in fusion order if they are fused in one unbranched row, else null.
     */
    int[] getLinearFusedRings() {
        int start = -1;
        for (int r = 0; r < rings.length; r++) {
            int f = getFusions(r).length;
            if (f > 2) {
                return null;
            }
            if (f <= 1 && start == -1) {
                start = r;
            }
        }
        if (start == -1) {
            return null;
        }
        int[] order = new int[rings.length];
        boolean[] used = new boolean[rings.length];
        order[0] = start;
        used[start] = true;
        for (int k = 1; k < rings.length; k++) {
            int next = -1;
            for (int[] f : getFusions(order[k - 1])) {
                if (!used[f[0]]) {
                    next = f[0];
                }
            }
            if (next == -1) {
                return null;
            }
            order[k] = next;
            used[next] = true;
        }
        return order;
    }

    private int[] fusionBond(int r, int s) {
        for (int[] f : getFusions(r)) {
            if (f[0] == s) {
                return f;
            }
        }
        return null;
    }

    /**
     * True if the bonds that ring b shares with rings a and c are opposite in b.
     */
    boolean straight(int a, int b, int c) {
        int[] fa = fusionBond(b, a);
        int[] fc = fusionBond(b, c);
        if (fa == null || fc == null) {
            return false;
        }
        int n = rings[b].length;
        int pa = Math.min(position(rings[b], fa[1]), position(rings[b], fa[2]));
        int pc = Math.min(position(rings[b], fc[1]), position(rings[b], fc[2]));
        if (Math.abs(position(rings[b], fa[1]) - position(rings[b], fa[2])) > 1) {
            pa = n - 1;
        }
        if (Math.abs(position(rings[b], fc[1]) - position(rings[b], fc[2])) > 1) {
            pc = n - 1;
        }
        int d = Math.abs(pa - pc);
        return Math.min(d, n - d) == n / 2;
    }

    private boolean isFusionAtom(int atom) {
        int n = 0;
        for (int[] ring : rings) {
            n += position(ring, atom) >= 0 ? 1 : 0;
        }
        return n > 1;
    }

    private int ringCount(MolBond b) {
        int i1 = m.indexOf(b.getAtom1());
        int i2 = m.indexOf(b.getAtom2());
        int n = 0;
        for (int[] ring : rings) {
            int p1 = position(ring, i1);
            int p2 = position(ring, i2);
            if (p1 >= 0 && p2 >= 0 && (Math.abs(p1 - p2) == 1 || Math.abs(p1 - p2) == ring.length - 1)) {
                n++;
            }
        }
        return n;
    }

    /**
     * The atoms around the system, along the bonds that belong to one ring only.
     */
    private int[] periphery() {
        int[] res = new int[m.getAtomCount()];
        int n = 0;
        int prev = -1;
        int cur = rings[0][0];
        do {
            res[n++] = cur;
            int next = -1;
            MolAtom a = m.getAtom(cur);
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                int o = m.indexOf(b.getOtherAtom(a));
                if (o != prev && ringCount(b) == 1 && next == -1) {
                    next = o;
                }
            }
            prev = cur;
            cur = next;
        } while (cur != -1 && cur != res[0] && n < res.length);
        int[] p = new int[n];
        System.arraycopy(res, 0, p, 0, n);
        return p;
    }

    /**
     * Numbers the periphery from the atom at position start, in the given direction: atoms that
     * belong to one ring are numbered 1, 2, …; a fusion atom takes the number before it with a
     * letter (4a = 401).
     */
    private int[] numberPeriphery(int[] p, int start, int dir, int[] numbering) {
        int number = 0;
        int letter = 0;
        for (int k = 0; k < p.length; k++) {
            int atom = p[((start + dir * k) % p.length + p.length) % p.length];
            if (isFusionAtom(atom) && number > 0) {
                numbering[atom] = number * 100 + ++letter;
            } else {
                numbering[atom] = ++number;
                letter = 0;
            }
        }
        return numbering;
    }

    /**
     * Numberings of a linearly fused system starting next to a fusion atom of either end ring,
     * in both directions.
     */
    int[][] linearFusedNumberings(int[] ringOrder, int atomCount) {
        int[] p = periphery();
        List<int[]> res = new ArrayList<int[]>();
        for (int end : new int[] {ringOrder[0], ringOrder[ringOrder.length - 1]}) {
            for (int dir : new int[] {1, -1}) {
                for (int k = 0; k < p.length; k++) {
                    int prev = p[((k - dir) % p.length + p.length) % p.length];
                    if (!isFusionAtom(p[k]) && isFusionAtom(prev) && position(rings[end], p[k]) >= 0) {
                        res.add(numberPeriphery(p, k, dir, new int[atomCount]));
                        break;
                    }
                }
            }
        }
        return res.toArray(new int[0][]);
    }

    /**
     * Numbers the periphery into numbering, starting in ring r at the atom next to a fusion atom:
     * after it (offset 0, direction 1) or before it (offset -1, direction -1).
     */
    void fusedNumberingFromNextFusionNeighbourAtom(int r, int offset, int dir, int[] numbering) {
        int[] p = periphery();
        for (int k = 0; k < p.length; k++) {
            int prev = p[((k - dir) % p.length + p.length) % p.length];
            if (!isFusionAtom(p[k]) && isFusionAtom(prev) && position(rings[r], p[k]) >= 0) {
                numberPeriphery(p, k, dir, numbering);
                return;
            }
        }
    }
}
