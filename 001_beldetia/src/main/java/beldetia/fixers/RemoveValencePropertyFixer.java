package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the valence properties of the atoms found.
 */
@FixerInfo(name = "Remove Valence Property Fixer",
        description = "Removes valence properties from atoms",
        actionStringToken = "removevalenceproperty",
        errorTypes = StructureCheckerErrorType.VALENCE_PROPERTY)
public class RemoveValencePropertyFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setValenceProp(-1);
        }
        return true;
    }
}
