package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.SubstructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;

/**
 * Applies the reaction SMARTS of the substructure checker that found the problem to the
 * molecule.
 */
@FixerInfo(name = "Transform Fixer",
        description = "Transforms the substructure found by the reaction of the substructure checker",
        actionStringToken = "transform",
        errorTypes = StructureCheckerErrorType.SUBSTRUCTURE)
public class TransformFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        if (!(result.getSource() instanceof SubstructureChecker)) {
            return false;
        }
        String smarts = ((SubstructureChecker) result.getSource()).getReactionSmarts();
        if (!smarts.contains(">")) {
            return false;
        }
        try {
            new Standardizer("transform:" + smarts).standardize(result.getMolecule());
            return true;
        } catch (SearchException e) {
            return false;
        }
    }
}
