package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Checks the data S-groups of one field on the atoms of a hit: each data S-group of the query
 * whose atoms are all matched needs a data S-group of the target on exactly the matched atoms,
 * with the same data ({@link #DATA_EQUAL}) or any data ({@link #DATA_PRESENT}).
 */
public class DataSgroupComparator {

    /** The target needs a data S-group of the field on the matched atoms. */
    public static final int DATA_PRESENT = 1;
    /** The target needs a data S-group of the field with the same data on the matched atoms. */
    public static final int DATA_EQUAL = 2;

    private final int mode;
    private final String fieldName;

    /**
     * @param mode      {@link #DATA_PRESENT} or {@link #DATA_EQUAL}
     * @param fieldName the field name of the data S-groups compared
     */
    public DataSgroupComparator(int mode, String fieldName) {
        if (mode != DATA_PRESENT && mode != DATA_EQUAL) {
            throw new IllegalArgumentException("Illegal data S-group comparison mode: " + mode);
        }
        this.mode = mode;
        this.fieldName = fieldName;
    }

    /**
     * Checks a hit.
     *
     * @param query  the query
     * @param target the target
     * @param hit    the target atom index of each query atom (-1 if none)
     * @return true if the hit passes
     */
    public boolean accept(Molecule query, Molecule target, int[] hit) {
        for (int i = 0; i < query.getSgroupCount(); i++) {
            Sgroup sg = query.getSgroup(i);
            if (!isField(sg)) {
                continue;
            }
            boolean[] mapped = new boolean[target.getAtomCount()];
            int count = 0;
            boolean all = true;
            for (MolAtom a : sg.getAtomArray()) {
                int qi = query.indexOf(a);
                if (qi < 0 || qi >= hit.length || hit[qi] < 0) {
                    all = false;
                    break;
                }
                mapped[hit[qi]] = true;
                count++;
            }
            if (!all) {
                continue;
            }
            if (!hasMatchingSgroup(target, mapped, count, ((DataSgroup) sg).getData())) {
                return false;
            }
        }
        return true;
    }

    private boolean isField(Sgroup sg) {
        return sg instanceof DataSgroup && fieldName.equals(((DataSgroup) sg).getFieldName());
    }

    private boolean hasMatchingSgroup(Molecule target, boolean[] mapped, int count, String data) {
        for (int i = 0; i < target.getSgroupCount(); i++) {
            Sgroup sg = target.getSgroup(i);
            if (!isField(sg) || sg.getAtomCount() != count) {
                continue;
            }
            boolean same = true;
            for (MolAtom a : sg.getAtomArray()) {
                int ti = target.indexOf(a);
                if (ti < 0 || !mapped[ti]) {
                    same = false;
                    break;
                }
            }
            if (same && (mode == DATA_PRESENT || equal(data, ((DataSgroup) sg).getData()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
