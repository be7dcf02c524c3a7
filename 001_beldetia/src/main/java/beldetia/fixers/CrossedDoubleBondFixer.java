package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.marvin.util.CleanUtil;

/**
 * Replaces wiggly single bonds at double bonds by crossed double bonds.
 */
@FixerInfo(name = "Crossed Double Bond Fixer",
        description = "Converts non-stereo double bonds represented by wiggly bonds to crossed double bonds",
        actionStringToken = "crosseddoublebond",
        errorTypes = StructureCheckerErrorType.WIGGLY)
public class CrossedDoubleBondFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        CleanUtil.setCTCrossedBond(result.getMolecule());
        return true;
    }
}
