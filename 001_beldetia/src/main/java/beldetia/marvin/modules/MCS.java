package beldetia.marvin.modules;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maximum common connected substructures of two molecules whose atoms carry colors: atoms match
 * when their colors are equal, and two matched atom pairs must be bonded in both molecules or in
 * neither. The search grows mappings from every matching atom pair, within a budget of extension
 * steps; the common substructures found are kept by decreasing size.
 */
public class MCS {

    /**
     * Extension steps of one search at most.
     */
    static final int STEP_LIMIT = 500000;
    /**
     * Results kept at most.
     */
    static final int RESULT_LIMIT = 100;

    private Molecule m1, m2;
    private int[] c1, c2;
    private boolean allCS = false;
    private int mode = 0;
    private boolean dontBreakRingBonds = false;
    private int minimumCommonSize = 1;

    private int[][] ctab1, ctab2;
    private boolean[][] bond2;
    private final List<int[]> results = new ArrayList<int[]>();
    private final Set<String> seen = new HashSet<String>();
    private int steps;
    private int best;

    /**
     * The two molecules with one color per atom.
     */
    public void setMolecules(Molecule m1, int[] color1, Molecule m2, int[] color2) {
        this.m1 = m1;
        this.m2 = m2;
        c1 = color1;
        c2 = color2;
    }

    /**
     * false keeps only the largest common substructures, true every one found down to the
     * minimum size.
     */
    public void setAllCS(boolean allCS) {
        this.allCS = allCS;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * With this set, a ring of the first molecule is matched whole or not at all where its bonds
     * are concerned: a mapping ending inside a ring of the first molecule is not kept.
     */
    public void setDontBreakRingBonds(boolean b) {
        dontBreakRingBonds = b;
    }

    public void setMinimumCommonSize(int size) {
        minimumCommonSize = size;
    }

    /**
     * Runs the search; true if a common substructure of at least the minimum size was found.
     */
    public boolean findFirst() {
        results.clear();
        seen.clear();
        steps = 0;
        best = 0;
        ctab1 = m1.getCtab();
        ctab2 = m2.getCtab();
        int n2 = m2.getAtomCount();
        bond2 = new boolean[n2][n2];
        for (int i = 0; i < n2; i++) {
            for (int j : ctab2[i]) {
                bond2[i][j] = true;
            }
        }
        int n1 = m1.getAtomCount();
        for (int i = 0; i < n1 && steps < STEP_LIMIT; i++) {
            for (int j = 0; j < n2 && steps < STEP_LIMIT; j++) {
                if (c1[i] == c2[j]) {
                    int[] map = new int[n1];
                    Arrays.fill(map, -1);
                    boolean[] used = new boolean[n2];
                    map[i] = j;
                    used[j] = true;
                    grow(map, used, 1);
                }
            }
        }
        results.sort((a, b) -> Integer.compare(size(b), size(a)));
        if (!allCS) {
            results.removeIf(r -> size(r) < best);
        }
        return !results.isEmpty();
    }

    private static int size(int[] map) {
        int s = 0;
        for (int x : map) {
            if (x >= 0) {
                s++;
            }
        }
        return s;
    }

    private void grow(int[] map, boolean[] used, int size) {
        steps++;
        boolean extended = false;
        if (steps < STEP_LIMIT) {
            for (int a = 0; a < map.length; a++) {
                if (map[a] >= 0) {
                    continue;
                }
                boolean adjacent = false;
                for (int x : ctab1[a]) {
                    if (map[x] >= 0) {
                        adjacent = true;
                        break;
                    }
                }
                if (!adjacent) {
                    continue;
                }
                for (int b = 0; b < used.length; b++) {
                    if (used[b] || c1[a] != c2[b] || !consistent(map, a, b)) {
                        continue;
                    }
                    map[a] = b;
                    used[b] = true;
                    if (!seen.contains(key(map))) {
                        extended = true;
                        grow(map, used, size + 1);
                    }
                    map[a] = -1;
                    used[b] = false;
                }
                // one unmapped atom at a time keeps the search from repeating itself
                if (extended) {
                    break;
                }
            }
        }
        String k = key(map);
        if (seen.add(k) && !extended && size >= minimumCommonSize && keepable(map)) {
            if (size > best) {
                best = size;
                if (!allCS) {
                    results.clear();
                }
            }
            if (results.size() < RESULT_LIMIT && (allCS || size >= best)) {
                results.add(map.clone());
            } else if (allCS) {
                // a full list gives the place of its smallest mapping to a larger one
                int smallest = 0;
                for (int i = 1; i < results.size(); i++) {
                    if (size(results.get(i)) < size(results.get(smallest))) {
                        smallest = i;
                    }
                }
                if (size(results.get(smallest)) < size) {
                    results.set(smallest, map.clone());
                }
            }
        }
    }

    private static String key(int[] map) {
        return Arrays.toString(map);
    }

    /**
     * Mapped neighbours of a must map to neighbours of b and mapped non-neighbours to
     * non-neighbours.
     */
    private boolean consistent(int[] map, int a, int b) {
        for (int x = 0; x < map.length; x++) {
            if (map[x] < 0) {
                continue;
            }
            boolean bonded1 = false;
            for (int y : ctab1[a]) {
                if (y == x) {
                    bonded1 = true;
                    break;
                }
            }
            if (bonded1 != bond2[b][map[x]]) {
                return false;
            }
        }
        return true;
    }

    private boolean keepable(int[] map) {
        if (!dontBreakRingBonds) {
            return true;
        }
        for (int[] ring : m1.getSSSR()) {
            int in = 0;
            for (int a : ring) {
                if (map[a] >= 0) {
                    in++;
                }
            }
            if (in > 2 && in < ring.length) {
                return false;
            }
        }
        return true;
    }

    public int getCSCount() {
        return results.size();
    }

    public int getCSSize(int i) {
        return size(results.get(i));
    }

    /**
     * map[a] is the atom of the second molecule matched to atom a of the first, or -1.
     */
    public int[] getCS(int i) {
        return results.get(i);
    }
}
