package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Contracts the abbreviated groups of the molecule.
 */
@FixerInfo(name = "Contract Group Fixer",
        description = "Contracts all abbreviated groups",
        actionStringToken = "contractgroup",
        errorTypes = StructureCheckerErrorType.ABBREVIATED_GROUP)
public class ContractGroupFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        result.getMolecule().contractSgroups();
        return true;
    }
}
