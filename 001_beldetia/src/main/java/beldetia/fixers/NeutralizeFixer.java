package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the charges of the charged atoms found.
 */
@FixerInfo(name = "Neutralize Fixer",
        description = "Removes charges from the molecule",
        actionStringToken = "neutralize",
        errorTypes = StructureCheckerErrorType.MOLECULE_CHARGE)
public class NeutralizeFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setCharge(0);
        }
        return true;
    }
}
