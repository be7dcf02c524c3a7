package beldetia.checkers;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Detects unspecified stereo double bonds represented by crossed double bond symbol in structural formulas.
 */
@CheckerInfo(name = "Crossed Double-Bond Checker",
        localMenuName = "Crossed Double Bond",
        description = "Detects unspecified stereo double bonds represented by crossed double bond symbol",
        noErrorMessage = "No crossed double-bond found",
        oneErrorMessage = "crossed double bond found",
        moreErrorMessage = "crossed double bonds found",
        actionStringToken = "crosseddoublebond")
public class CrossedDoubleBondChecker extends BondChecker {

    /**
     * Creates a crossed double bond checker.
     */
    public CrossedDoubleBondChecker() {
        super(StructureCheckerErrorType.CROSSED_DOUBLE_BOND);
    }

    @Override
    protected boolean check(Molecule molecule, MolBond bond) {
        // stereo bits of the bond flags
        int stereo = bond.getFlags() & MolBond.STEREO2_MASK;
        // CTUNKNOWN is CIS | TRANS: both bits are set and CTUNSPEC is clear within the mask. Flag
        // bits outside the mask do not affect the result.
        return stereo == MolBond.CTUNKNOWN;
    }

}
