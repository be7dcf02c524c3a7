package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.CXNForceField;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The atom pairs of a molecule that are three or more bonds apart (or unconnected), and which of
 * them are 1-4 pairs.
 */
class NonBondedPairs {

    final int[][] pairs;
    final boolean[] is14;

    NonBondedPairs(Molecule m) {
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        List<int[]> p = new ArrayList<int[]>();
        List<Boolean> f = new ArrayList<Boolean>();
        for (int i = 0; i < n; i++) {
            int[] d = CXNForceField.bondDistances(ctab, i, 3);
            for (int j = i + 1; j < n; j++) {
                if (d[j] < 0 || d[j] >= 3) {
                    p.add(new int[] {i, j});
                    f.add(d[j] == 3);
                }
            }
        }
        pairs = p.toArray(new int[p.size()][]);
        is14 = new boolean[f.size()];
        for (int i = 0; i < is14.length; i++) {
            is14[i] = f.get(i);
        }
    }

    /**
     * Bond count between the atoms if at most 3, else -1.
     */
    static int topologicalDistance(Molecule m, int a1, int a2) {
        return CXNForceField.bondDistances(m.getCtab(), a1, 3)[a2];
    }
}
