package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;

/**
 * Gives map numbers to the atoms without one, counting on from the largest map number of the
 * molecule (the standardizer's Map action).
 */
@FixerInfo(name = "Map Molecule Fixer",
        description = "Adds atom maps to each atom of the molecule",
        actionStringToken = "mapmolecule",
        errorTypes = StructureCheckerErrorType.MISSING_ATOM_MAP)
public class MapMoleculeFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        try {
            new Standardizer("map").standardize(result.getMolecule());
            return true;
        } catch (SearchException e) {
            return false;
        }
    }
}
