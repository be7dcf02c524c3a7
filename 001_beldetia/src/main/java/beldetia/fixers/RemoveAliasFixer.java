package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the aliases of the atoms found; the atoms keep their element.
 */
@FixerInfo(name = "Remove Alias Fixer",
        description = "Removes alias values from atoms",
        actionStringToken = "removealias",
        errorTypes = StructureCheckerErrorType.ALIAS)
public class RemoveAliasFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
        }
        return true;
    }
}
