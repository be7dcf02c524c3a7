package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Detects items without atoms.
 */
@CheckerInfo(name = "Empty Structure Checker",
        localMenuName = "Empty Structure",
        description = "Detects items without atoms",
        noErrorMessage = "No empty structure found",
        oneErrorMessage = "empty structure found",
        moreErrorMessage = "empty structures found",
        severity = CheckerSeverity.ERROR,
        actionStringToken = "empty")
public class EmptyStructureChecker extends AbstractStructureChecker {

    public EmptyStructureChecker() {
        super(StructureCheckerErrorType.EMPTY_STRUCTURE);
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        if (molecule.getAtomCount() > 0) {
            return null;
        }
        return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                errorType, molecule, getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(),
                getIcon());
    }
}
