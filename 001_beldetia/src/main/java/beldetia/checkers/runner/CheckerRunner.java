package beldetia.checkers.runner;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Runs the configured checkers on a molecule and applies the configured fixers.
 */
public interface CheckerRunner {

    /**
     * Sets the configuration: the checkers and their fix settings.
     */
    void setConfigurationReader(ConfigurationReader reader);

    /**
     * Sets the molecule to check; fixers change it in place.
     */
    void setMolecule(Molecule molecule);

    /**
     * @return the molecule being checked
     */
    Molecule getMolecule();

    /**
     * Runs every valid checker on the molecule and waits for them.
     *
     * @return the results, empty if no problem is found
     */
    List<StructureCheckerResult> checkAndWait();

    /**
     * @return the results of the last check
     */
    List<StructureCheckerResult> getResultList();

    /**
     * @return the fixers offered for the problem of a result
     */
    List<StructureFixer> getFixers(StructureCheckerResult result);

    /**
     * Checks the molecule and applies the fixers of the checkers set to fix, until no such
     * problem remains.
     *
     * @return true if the molecule has no problem left
     */
    boolean fix();

    /**
     * Applies the configured fixer to the problem of one result, once.
     *
     * @return true if the fixer changed the molecule
     */
    boolean fix(StructureCheckerResult result);
}
