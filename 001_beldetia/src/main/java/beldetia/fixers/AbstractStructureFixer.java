package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;

/**
 * Base of the structure fixers; the descriptor comes from the {@link FixerInfo} annotation of the
 * subclass.
 */
public abstract class AbstractStructureFixer implements StructureFixer {

    private final StructureFixerDescriptor descriptor = new StructureFixerDescriptor(getClass());

    @Override
    public boolean fix(StructureCheckerResult result) {
        if (result == null || result.getMolecule() == null) {
            return false;
        }
        return fix1(result);
    }

    /**
     * Fixes a result that has a molecule.
     */
    protected abstract boolean fix1(StructureCheckerResult result);

    @Override
    public StructureFixerDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
