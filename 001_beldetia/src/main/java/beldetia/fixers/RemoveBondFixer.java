package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Removes the bonds found from the molecule.
 */
@FixerInfo(name = "Remove Bond Fixer",
        description = "Removes problematic bonds from the molecule",
        actionStringToken = "removebond",
        errorTypes = {StructureCheckerErrorType.QUERY_BOND,
                StructureCheckerErrorType.OVERLAPPING_BONDS,
                StructureCheckerErrorType.COVALENT_COUNTER_ION})
public class RemoveBondFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolBond bond : result.getBonds()) {
            if (molecule.contains(bond)) {
                molecule.removeBond(bond);
            }
        }
        return true;
    }
}
