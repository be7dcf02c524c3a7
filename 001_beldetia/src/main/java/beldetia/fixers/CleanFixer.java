package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Calculates new 2D coordinates for the molecule.
 */
@FixerInfo(name = "Clean Fixer",
        description = "Calculates 2D coordinates",
        actionStringToken = "clean",
        errorTypes = {StructureCheckerErrorType.BOND_LENGTH,
                StructureCheckerErrorType.BOND_ANGLE,
                StructureCheckerErrorType.OVERLAPPING_ATOMS,
                StructureCheckerErrorType.OVERLAPPING_BONDS,
                StructureCheckerErrorType.THREE_D})
public class CleanFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        result.getMolecule().clean(2, null);
        return true;
    }
}
