package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Removes the chiral flag (absolute stereo) of the molecule.
 */
@FixerInfo(name = "Clear Absolute Stereo Fixer",
        description = "Removes the chiral flag",
        actionStringToken = "clearabsstereo",
        errorTypes = StructureCheckerErrorType.INVALID_CHIRAL_FLAG)
public class ClearAbsoluteStereoFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        result.getMolecule().setAbsStereo(false);
        return true;
    }
}
