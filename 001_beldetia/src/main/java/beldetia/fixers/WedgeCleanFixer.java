package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Recalculates the wedges of the molecule: the configuration of each stereocenter is read, all
 * wedges are cleared, and the configurations are set again.
 */
@FixerInfo(name = "Wedge Clean Fixer",
        description = "Recalculates the orientation of the wedge bonds",
        actionStringToken = "wedgeclean",
        errorTypes = StructureCheckerErrorType.INVALID_WEDGE)
public class WedgeCleanFixer extends AbstractStructureFixer {

    private static final int CHIRALITY_R = 16;
    private static final int CHIRALITY_S = 8;

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        int[] chirality = new int[molecule.getAtomCount()];
        for (int i = 0; i < chirality.length; i++) {
            chirality[i] = molecule.getChirality(i);
        }
        for (int i = 0; i < molecule.getBondCount(); i++) {
            MolBond bond = molecule.getBond(i);
            int stereo = bond.getFlags() & MolBond.STEREO1_MASK;
            if (stereo == MolBond.UP || stereo == MolBond.DOWN) {
                bond.setFlags(0, MolBond.STEREO1_MASK);
            }
        }
        for (int i = 0; i < chirality.length; i++) {
            if (chirality[i] == CHIRALITY_R || chirality[i] == CHIRALITY_S) {
                molecule.setChirality(i, chirality[i]);
            }
        }
        molecule.changed();
        return true;
    }
}
