package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Relations between the atoms of an R-group structure that does not change while this object is
 * used. Atom indices are indices in the graph union.
 */
public class StaticRgMoleculeUtil {

    private final RgMolecule mol;

    private final MoleculeGraph union;

    /** R-group number to the union indices of the R-atoms that refer to it. */
    private final Map<Integer, IntVector> ratoms = new HashMap<Integer, IntVector>();

    public StaticRgMoleculeUtil(RgMolecule mol) {
        this.mol = mol;
        this.union = mol.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom atom = union.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP) {
                IntVector v = ratoms.get(atom.getRgroup());
                if (v == null) {
                    v = new IntVector();
                    ratoms.put(atom.getRgroup(), v);
                }
                v.add(i);
            }
        }
    }

    /**
     * Returns the union indices of the R-atoms that the R-group member holding the atom
     * replaces; empty for atoms of the root structure.
     */
    public IntVector getParentIndexes(int atomIndex) {
        IntVector parents = new IntVector();
        int rid = mol.rgroupIdOf(union.getAtom(atomIndex));
        IntVector v = rid == -1 ? null : ratoms.get(rid);
        if (v != null) {
            parents.addAll(v);
        }
        return parents;
    }
}
