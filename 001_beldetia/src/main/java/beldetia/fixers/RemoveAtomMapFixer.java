package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the map numbers of the atoms found.
 */
@FixerInfo(name = "Remove Atom Map Fixer",
        description = "Removes atom map numbers",
        actionStringToken = "removeatommap",
        errorTypes = {StructureCheckerErrorType.ATOM_MAP,
                StructureCheckerErrorType.INVALID_REACTION_MAP})
public class RemoveAtomMapFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setAtomMap(0);
        }
        return true;
    }
}
