package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

/**
 * Removes the query properties of the atoms found.
 */
@FixerInfo(name = "Remove Atom Query Property Fixer",
        description = "Removes atom query properties",
        actionStringToken = "removeatomqueryproperty",
        errorTypes = StructureCheckerErrorType.ATOM_QUERY_PROPERTY)
public class RemoveAtomQueryPropertyFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        for (MolAtom atom : result.getAtoms()) {
            for (String key : new ArrayList<String>(atom.getQPropNames())) {
                atom.removeQProp(key);
            }
        }
        return true;
    }
}
