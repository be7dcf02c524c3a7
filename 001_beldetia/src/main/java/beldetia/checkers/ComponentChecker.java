package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Super class of checkers that examine the components (atoms, bonds) of a molecule one by one.
 *
 * @param <T> the component type
 */
public abstract class ComponentChecker<T> extends AbstractStructureChecker {

    /**
     * Constructs a new ComponentChecker.
     *
     * @param errorType the type of error this component checker detects
     */
    public ComponentChecker(StructureCheckerErrorType errorType) {
        super(errorType);
    }

    /**
     * Collects the components for which {@link #check(Molecule, Object)} is true and passes them
     * to {@link #createResult(Molecule, List)}.
     */
    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        List<T> found = new ArrayList<T>();
        int count = getComponentCount(molecule);
        for (int i = 0; i < count; i++) {
            T component = getComponent(molecule, i);
            if (check(molecule, component)) {
                found.add(component);
            }
        }
        return createResult(molecule, found);
    }

    /**
     * @return the number of components of the molecule
     */
    protected abstract int getComponentCount(Molecule molecule);

    /**
     * @return the component with the given index
     */
    protected abstract T getComponent(Molecule molecule, int index);

    /**
     * @return true if the component has the problem
     */
    protected abstract boolean check(Molecule molecule, T component);

    /**
     * @return the result for the components found, or null if there are none
     */
    protected abstract StructureCheckerResult createResult(Molecule molecule, List<T> components);
}
