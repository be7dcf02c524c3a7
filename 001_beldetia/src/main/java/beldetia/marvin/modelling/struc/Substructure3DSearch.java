package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Searches an atom mapping of a query molecule into a target: same elements, bonds between mapped
 * atoms (of the same type unless ignored), atoms fixed by the frozen match mapped to their given
 * partners. With exact matching both molecules must have the same atoms and neighbour counts.
 * With geometry matching a mapping is accepted only if the superposed mapped atoms deviate by at
 * most the RMSD limit.
 */
public class Substructure3DSearch {

    /**
     * Complete mappings tried at most in one search.
     */
    static final int MAPPING_LIMIT = 20000;

    private Molecule query = null;
    private Molecule target = null;
    private double[][] queryCrd = null;
    private double[][] targetCrd = null;
    private int[] frozen = null;
    private boolean ignoreGeometry = true;
    private double rmsdLimit = 0;
    private boolean ignoreExact = true;
    private boolean ignoreBondType = false;
    private int[] result = null;

    private int[][] qctab, tctab;
    private int[] map;
    private boolean[] used;
    private int[] order;
    private int tried;

    public void setQuery(Molecule q) {
        query = q;
        queryCrd = null;
    }

    public void setTarget(Molecule t) {
        target = t;
        targetCrd = null;
    }

    public void setMolecules(Molecule q, Molecule t) {
        setQuery(q);
        setTarget(t);
    }

    public void setQueryCoordinates(double[][] crd) {
        queryCrd = crd;
    }

    public void setTargetCoordinates(double[][] crd) {
        targetCrd = crd;
    }

    /**
     * frozen[i] is the target atom of query atom i, or -1 when it may map to any equivalent one.
     */
    public void setFrozenMatch(int[] frozen) {
        this.frozen = frozen;
    }

    public void setIgnoreGeometryMatching(boolean ignore, double rmsdLimit) {
        ignoreGeometry = ignore;
        this.rmsdLimit = rmsdLimit;
    }

    public void setIgnoreExactMatching(boolean ignore) {
        ignoreExact = ignore;
    }

    public void setIgnoreBondType(boolean ignore) {
        ignoreBondType = ignore;
    }

    /**
     * result[i] is the target atom of query atom i.
     */
    public int[] getResult() {
        return result;
    }

    public boolean findFirst() {
        result = null;
        int n = query.getAtomCount();
        if (n > target.getAtomCount() || (!ignoreExact && n != target.getAtomCount())) {
            return false;
        }
        qctab = query.getCtab();
        tctab = target.getCtab();
        map = new int[n];
        java.util.Arrays.fill(map, -1);
        used = new boolean[target.getAtomCount()];
        order = searchOrder();
        tried = 0;
        return n == 0 ? accept() : extend(0);
    }

    /**
     * Breadth-first order, so that each atom after the first of a fragment has a mapped
     * neighbour.
     */
    private int[] searchOrder() {
        int n = qctab.length;
        int[] o = new int[n];
        boolean[] seen = new boolean[n];
        int k = 0;
        for (int s = 0; s < n; s++) {
            if (seen[s]) {
                continue;
            }
            int start = k;
            o[k++] = s;
            seen[s] = true;
            while (start < k) {
                int x = o[start++];
                for (int y : qctab[x]) {
                    if (!seen[y]) {
                        seen[y] = true;
                        o[k++] = y;
                    }
                }
            }
        }
        return o;
    }

    private boolean extend(int depth) {
        if (depth == order.length) {
            tried++;
            return accept();
        }
        if (tried >= MAPPING_LIMIT) {
            return false;
        }
        int qi = order[depth];
        int from = 0, to = target.getAtomCount();
        if (frozen != null && qi < frozen.length && frozen[qi] >= 0) {
            from = frozen[qi];
            to = from + 1;
        }
        for (int tj = from; tj < to; tj++) {
            if (used[tj] || !compatible(qi, tj)) {
                continue;
            }
            map[qi] = tj;
            used[tj] = true;
            if (extend(depth + 1)) {
                return true;
            }
            used[tj] = false;
            map[qi] = -1;
            if (tried >= MAPPING_LIMIT) {
                return false;
            }
        }
        return false;
    }

    private boolean compatible(int qi, int tj) {
        if (query.getAtom(qi).getAtno() != target.getAtom(tj).getAtno()) {
            return false;
        }
        if (!ignoreExact && qctab[qi].length != tctab[tj].length) {
            return false;
        }
        if (qctab[qi].length > tctab[tj].length) {
            return false;
        }
        for (int qk : qctab[qi]) {
            int tk = map[qk];
            if (tk < 0) {
                continue;
            }
            MolBond tb = target.getAtom(tj).getBondTo(target.getAtom(tk));
            if (tb == null) {
                return false;
            }
            if (!ignoreBondType) {
                MolBond qb = query.getAtom(qi).getBondTo(query.getAtom(qk));
                if ((qb.getType() & MolBond.TYPE_MASK) != (tb.getType() & MolBond.TYPE_MASK)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean accept() {
        if (!ignoreGeometry) {
            double[][] q = queryCrd != null ? queryCrd : MolGeom.getCoordniates(query);
            double[][] t = targetCrd != null ? targetCrd : MolGeom.getCoordniates(target);
            int n = map.length;
            int[][] matches = new int[2][n];
            for (int i = 0; i < n; i++) {
                matches[0][i] = map[i];
                matches[1][i] = i;
            }
            double rmsd = new JQuatFit(t).quatfit(MolGeom.arrayCopy(q), matches);
            if (!(rmsd <= rmsdLimit)) {
                return false;
            }
        }
        result = map.clone();
        return true;
    }
}
