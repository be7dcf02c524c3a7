package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the radicals of the atoms found.
 */
@FixerInfo(name = "Remove Radical Fixer",
        description = "Converts radicals to non-radical atoms",
        actionStringToken = "removeradical",
        errorTypes = StructureCheckerErrorType.RADICAL)
public class RemoveRadicalFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setRadical(MolAtom.RAD_OFF);
        }
        return true;
    }
}
