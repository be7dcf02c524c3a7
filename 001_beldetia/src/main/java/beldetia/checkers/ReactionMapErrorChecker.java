/*
 * Reports invalid reaction atom maps by handing a MissingAtomMapChecker to ReactionChecker and
 * deciding, for each result it judges, whether enough atoms in the result's molecule are left out
 * of that result.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Detects reactions having insufficient or invalid atom mapping.
 */
@CheckerInfo(name = "Reaction Map Error Checker", localMenuName = "Reaction Map Error", description = "Detects reactions having insufficient or invalid atom mapping", noErrorMessage = "No invalid reaction map found", oneErrorMessage = "invalid reaction map found", moreErrorMessage = "invalid reaction maps found", severity = CheckerSeverity.ERROR, actionStringToken = "reactionmap")
public class ReactionMapErrorChecker extends ReactionChecker {

    /**
     * Create a <tt>ReactionMapErrorChecker</tt>.
     */
    public ReactionMapErrorChecker() {
        super(StructureCheckerErrorType.INVALID_REACTION_MAP, new MissingAtomMapChecker());
    }
    
    @Override
    protected boolean isCorrect(StructureCheckerResult o) {
        // Needs at least two atoms outside the result: with 5 atoms and 3 listed, 5 - 3 = 2
        // passes, while 4 listed leaves 1 and fails.
        return ((o.getMolecule().getAtomCount() - o.getAtoms().size()) >= 2);
    }
    
}
