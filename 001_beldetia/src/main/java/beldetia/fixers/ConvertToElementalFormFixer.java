package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Clears the mass numbers of the atoms found.
 */
@FixerInfo(name = "Convert To Elemental Form Fixer",
        description = "Converts isotopes into elemental atoms",
        actionStringToken = "converttoelementalform",
        errorTypes = StructureCheckerErrorType.ISOTOPE)
public class ConvertToElementalFormFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setMassno(0);
        }
        return true;
    }
}
