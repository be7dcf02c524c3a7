package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Removes the explicit hydrogens found; their heavy atoms get implicit hydrogens instead.
 */
@FixerInfo(name = "Remove Explicit Hydrogen Fixer",
        description = "Removes explicit hydrogens",
        actionStringToken = "removeexplicith",
        errorTypes = StructureCheckerErrorType.EXPLICIT_H)
public class RemoveExplicitHydrogenFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolAtom atom : result.getAtoms()) {
            if (atom.getAtno() == 1 && molecule.contains(atom)) {
                molecule.removeAtom(atom);
            }
        }
        return true;
    }
}
