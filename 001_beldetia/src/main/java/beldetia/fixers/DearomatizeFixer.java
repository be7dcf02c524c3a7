package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

/**
 * Converts the aromatic rings of the molecule into Kekule form.
 */
@FixerInfo(name = "Dearomatize Fixer",
        description = "Converts aromatic rings into Kekule form",
        actionStringToken = "dearomatize",
        errorTypes = StructureCheckerErrorType.AROMATICITY_ERROR)
public class DearomatizeFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        return result.getMolecule().dearomatize();
    }
}
