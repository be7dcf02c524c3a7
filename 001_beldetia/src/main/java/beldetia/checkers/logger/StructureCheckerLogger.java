package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Receives the events of checking and fixing molecules.
 */
public interface StructureCheckerLogger {

    /**
     * Called after the first check of a molecule, before any fix.
     */
    void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList);

    /**
     * Called after a fixer was applied (a null fixer means a manual fix).
     */
    void onFix(Molecule originalMolecule, Molecule fixedMolecule, StructureCheckerResult checkerResult,
            StructureFixer appliedFixer, boolean fixResult);

    /**
     * Called after the last check of a molecule.
     */
    void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList);

    /**
     * Called when all molecules are processed. Loggers that need no finishing do nothing.
     */
    default void closeLog() {
    }
}
