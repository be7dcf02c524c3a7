package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;

/**
 * Detects one kind of problem in a molecule.
 */
public interface StructureChecker {

    /**
     * Checks a molecule.
     *
     * @param molecule the molecule to check
     * @return the result describing the problem, or null if the molecule has no such problem
     */
    StructureCheckerResult check(Molecule molecule);

    /**
     * @return the descriptor holding the names, messages and the fix settings of the checker
     */
    StructureCheckerDescriptor getDescriptor();

    /**
     * @return the type of problem this checker detects
     */
    StructureCheckerErrorType getErrorType();

    /**
     * @return true if the checker's settings allow it to run
     */
    boolean isValid();

    /**
     * @return an independent copy of this checker with the same settings
     */
    StructureChecker cloneItem();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
