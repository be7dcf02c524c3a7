package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Removes the atoms found from the molecule.
 */
@FixerInfo(name = "Remove Atom Fixer",
        description = "Removes the problematic atoms from the molecule",
        actionStringToken = "removeatom",
        errorTypes = {StructureCheckerErrorType.EXPLICIT_LONE_PAIR,
                StructureCheckerErrorType.PSEUDO_ATOM,
                StructureCheckerErrorType.STAR_ATOM,
                StructureCheckerErrorType.RARE_ELEMENT,
                StructureCheckerErrorType.QUERY_ATOM,
                StructureCheckerErrorType.RATOM,
                StructureCheckerErrorType.MULTIPLE_COMPONENT,
                StructureCheckerErrorType.SOLVENT,
                StructureCheckerErrorType.MULTICENTER,
                StructureCheckerErrorType.OVERLAPPING_ATOMS,
                StructureCheckerErrorType.EXPLICIT_H})
public class RemoveAtomFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        for (MolAtom atom : result.getAtoms()) {
            if (molecule.contains(atom)) {
                molecule.removeAtom(atom);
            }
        }
        return true;
    }
}
