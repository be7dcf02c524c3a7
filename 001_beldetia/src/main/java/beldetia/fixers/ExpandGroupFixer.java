package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Expands the abbreviated groups of the molecule.
 */
@FixerInfo(name = "Expand Group Fixer",
        description = "Expands all abbreviated groups if it is possible",
        actionStringToken = "expandgroup",
        errorTypes = StructureCheckerErrorType.ABBREVIATED_GROUP)
public class ExpandGroupFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        result.getMolecule().expandSgroups();
        return true;
    }
}
