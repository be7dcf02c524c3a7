package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts homology groups for screening: a homology group matches any
 * atom, so it is turned into an any-atom, which the fingerprint does not
 * constrain.
 */
public final class HomologyConversionUtil {

    private HomologyConversionUtil() {
    }

    /**
     * Replaces the homology groups of a molecule by any-atoms.
     *
     * @param mol the molecule, changed in place
     * @param keepAlias whether the alias of the group stays on the atom
     * @return whether a group was replaced
     */
    public static boolean deconvertHomologies(Molecule mol, boolean keepAlias) {
        boolean changed = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (HomologyConstants.isHomology(a)) {
                String alias = a.getAliasstr();
                a.setAtno(MolAtom.ANY);
                a.setAliasstr(keepAlias ? alias : null);
                changed = true;
            }
        }
        return changed;
    }
}
