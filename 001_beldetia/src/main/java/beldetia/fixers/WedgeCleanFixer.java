package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;

/**
 * Recalculates the wedges of the molecule with the standardizer's WedgeClean action: the
 * configuration of each stereocenter is read, all wedges are cleared, and the configurations are
 * set again.
 */
@FixerInfo(name = "Wedge Clean Fixer",
        description = "Recalculates the orientation of the wedge bonds",
        actionStringToken = "wedgeclean",
        errorTypes = StructureCheckerErrorType.INVALID_WEDGE)
public class WedgeCleanFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        try {
            new Standardizer("wedgeclean").standardize(result.getMolecule());
        } catch (SearchException e) {
            return false;
        }
        result.getMolecule().changed();
        return true;
    }
}
