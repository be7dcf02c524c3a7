package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.List;

/**
 * Homology groups: pseudo atoms that stand for a class of substituents,
 * such as alkyl or aryl, named by their alias.
 */
public final class HomologyConstants {

    /** Aliases of the homology groups. */
    public static final List<String> HOMOLOGY_NAMES = Arrays.asList(
            "ALKYL", "ALKENYL", "ALKYNYL", "ARYL", "CYCLOALKYL", "HETEROARYL", "HETEROCYCLYL");

    private HomologyConstants() {
    }

    /** Whether an atom is a homology group. */
    public static boolean isHomology(MolAtom a) {
        return a.getAtno() == MolAtom.PSEUDO && a.getAliasstr() != null
                && HOMOLOGY_NAMES.contains(a.getAliasstr().trim().toUpperCase());
    }

    /** Whether a molecule has a homology group. */
    public static boolean containsHomology(Molecule mol) {
        if (mol == null) {
            return false;
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (isHomology(mol.getAtom(i))) {
                return true;
            }
        }
        return false;
    }
}
