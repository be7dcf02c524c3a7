package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Bond indices of a molecule graph by the indices of the two atoms they join.
 */
public class BondTable {
    private final Map<Long, Integer> table = new HashMap<Long, Integer>();

    public BondTable() {
    }

    public BondTable(MoleculeGraph g) {
        for (int i = 0; i < g.getBondCount(); i++) {
            MolBond b = g.getBond(i);
            int i1 = g.indexOf(b.getAtom1());
            int i2 = g.indexOf(b.getAtom2());
            if (i1 >= 0 && i2 >= 0) {
                setBondIndex(i1, i2, i);
            }
        }
    }

    private static long key(int i, int j) {
        return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
    }

    /**
     * Returns the index of the bond between atoms i and j, -1 if they are not bonded.
     */
    public int getBondIndex(int i, int j) {
        Integer b = table.get(key(i, j));
        return b == null ? -1 : b;
    }

    /**
     * Records the index of the bond between atoms i and j; -1 removes it.
     */
    public void setBondIndex(int i, int j, int bond) {
        if (bond == -1) {
            table.remove(key(i, j));
        } else {
            table.put(key(i, j), bond);
        }
    }

    public static BondTable cloneBondTable(BondTable t) {
        BondTable c = new BondTable();
        c.table.putAll(t.table);
        return c;
    }
}
