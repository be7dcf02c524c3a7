package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Repairs the problem a structure checker found. The molecule of the result is changed in place.
 */
public interface StructureFixer {

    /**
     * Fixes the problem described by the result.
     *
     * @param result the result of a checker
     * @return true if the fix was applied
     */
    boolean fix(StructureCheckerResult result);

    /**
     * @return the descriptor of the fixer
     */
    StructureFixerDescriptor getDescriptor();

    /**
     * @return the name of the fixer
     */
    String getName();
}
