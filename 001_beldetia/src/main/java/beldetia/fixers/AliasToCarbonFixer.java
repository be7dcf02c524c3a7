package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

/**
 * Removes the aliases of the atoms found and makes them carbon atoms.
 */
@FixerInfo(name = "Alias To Carbon Fixer",
        description = "Removes alias values from atoms and converts the atoms to carbon",
        actionStringToken = "aliastocarbon",
        errorTypes = StructureCheckerErrorType.ALIAS)
public class AliasToCarbonFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            atom.setAliasstr(null);
            atom.setAtno(6);
        }
        return true;
    }
}
