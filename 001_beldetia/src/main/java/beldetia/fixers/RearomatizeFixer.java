package beldetia.fixers;

import beldetia.checkers.AromaticityErrorChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

/**
 * Dearomatizes the molecule and aromatizes it again, by the method of the aromaticity checker
 * that found the problem.
 */
@FixerInfo(name = "Rearomatize Fixer",
        description = "Dearomatizes the molecule and aromatizes it again",
        actionStringToken = "rearomatize",
        errorTypes = StructureCheckerErrorType.AROMATICITY_ERROR)
public class RearomatizeFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        int method = Molecule.AROM_GENERAL;
        if (result.getSource() instanceof AromaticityErrorChecker) {
            method = ((AromaticityErrorChecker) result.getSource()).getAromatizationMethod();
        }
        Molecule molecule = result.getMolecule();
        molecule.dearomatize();
        molecule.aromatize(method);
        return true;
    }
}
