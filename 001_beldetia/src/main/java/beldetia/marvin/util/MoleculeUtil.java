package beldetia.marvin.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Helpers on molecules for readers.
 */
public final class MoleculeUtil {

    private MoleculeUtil() {
    }

    /**
     * Marks a double bond drawn crossed as one with unknown cis/trans configuration.
     *
     * @param bond the bond
     * @param mol its molecule
     * @param keepWedges if false, wedges on the bond are removed
     */
    public static void arrangeCrossingBonds(MolBond bond, Molecule mol, boolean keepWedges) {
        if (bond.getType() == MolBond.DOUBLE) {
            bond.setFlags(MolBond.CTUNKNOWN, MolBond.STEREO2_MASK);
        }
        if (!keepWedges) {
            bond.setFlags(0, MolBond.STEREO1_MASK);
        }
        mol.changed();
    }
}
