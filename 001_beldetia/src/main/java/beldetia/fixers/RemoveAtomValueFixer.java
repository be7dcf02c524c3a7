package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the atom values of the atoms found.
 */
@FixerInfo(name = "Remove Atom Value Fixer",
        description = "Removes atom values",
        actionStringToken = "removeatomvalue",
        errorTypes = StructureCheckerErrorType.ATOM_VALUE)
public class RemoveAtomValueFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setExtraLabel(null);
        }
        return true;
    }
}
