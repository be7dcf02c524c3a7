package beldetia.checkers.runner;

import beldetia.checkers.FixMode;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.registry.CheckerFixerRegistry;
import beldetia.checkers.registry.configuration.reader.DefaultConfigurationReader;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the checkers of a configuration one after the other in the calling thread.
 */
public class BasicCheckerRunner implements CheckerRunner {

    /**
     * The registry telling which fixers are offered for an error type.
     */
    protected static final CheckerFixerRegistry REGISTRY = new CheckerFixerRegistry(new DefaultConfigurationReader());

    private ConfigurationReader configurationReader;
    private Molecule molecule;
    private List<StructureCheckerResult> resultList = new ArrayList<StructureCheckerResult>();

    /**
     * Receives the check and fix events; null if none.
     */
    protected StructureCheckerLogger logger = null;

    public BasicCheckerRunner(ConfigurationReader configurationReader) {
        this.configurationReader = configurationReader;
    }

    /**
     * Runs the given checkers.
     */
    public BasicCheckerRunner(final List<StructureChecker> checkers) {
        this(new ConfigurationReader() {
            @Override
            public List<StructureChecker> getCheckerList() {
                return checkers;
            }
        });
    }

    @Override
    public void setConfigurationReader(ConfigurationReader reader) {
        this.configurationReader = reader;
    }

    /**
     * @return the configuration
     */
    public ConfigurationReader getConfigurationReader() {
        return configurationReader;
    }

    @Override
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
        this.resultList = new ArrayList<StructureCheckerResult>();
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    @Override
    public List<StructureCheckerResult> checkAndWait() {
        List<StructureCheckerResult> results = check();
        if (logger != null) {
            logger.onFirstCheck(molecule, results);
            logger.onLastCheck(molecule, results);
        }
        return new ArrayList<StructureCheckerResult>(results);
    }

    /**
     * Runs the valid checkers and keeps their results.
     */
    protected List<StructureCheckerResult> check() {
        List<StructureCheckerResult> results = new ArrayList<StructureCheckerResult>();
        if (molecule != null && configurationReader != null) {
            for (StructureChecker checker : configurationReader.getCheckerList()) {
                if (checker.isValid()) {
                    StructureCheckerResult result = checker.check(molecule);
                    if (result != null) {
                        results.add(result);
                    }
                }
            }
        }
        resultList = results;
        return results;
    }

    @Override
    public List<StructureCheckerResult> getResultList() {
        return new ArrayList<StructureCheckerResult>(resultList);
    }

    @Override
    public List<StructureFixer> getFixers(StructureCheckerResult result) {
        return REGISTRY.getFixer(result.getErrorType());
    }

    /**
     * Returns the fixer configured for the checker of a result, or null if the checker is not set
     * to fix.
     */
    protected StructureFixer getConfiguredFixer(StructureCheckerResult result) {
        StructureChecker checker = result.getSource();
        if (checker == null || checker.getDescriptor().getFixMode() != FixMode.FIX) {
            return null;
        }
        String className = checker.getDescriptor().getFixerClassName();
        if (className == null) {
            return null;
        }
        for (StructureFixer fixer : getFixers(result)) {
            if (fixer.getClass().getName().equals(className)) {
                return fixer;
            }
        }
        return null;
    }

    /**
     * Applies the configured fixer of each problem once per round; the rounds stop when a round
     * fixes nothing or after as many rounds as there are checkers plus one.
     */
    @Override
    public boolean fix() {
        List<StructureCheckerResult> results = check();
        if (logger != null) {
            logger.onFirstCheck(molecule, results);
        }
        int rounds = configurationReader == null ? 1 : configurationReader.getCheckerList().size() + 1;
        boolean changed = true;
        for (int round = 0; round < rounds && changed && !results.isEmpty(); round++) {
            changed = false;
            for (StructureCheckerResult pending : new ArrayList<StructureCheckerResult>(results)) {
                StructureCheckerResult result = findResult(pending.getSource());
                if (result == null) {
                    continue;
                }
                StructureFixer fixer = getConfiguredFixer(result);
                if (fixer == null) {
                    continue;
                }
                Molecule original = logger != null ? molecule.cloneMolecule() : null;
                boolean fixed = fixer.fix(result);
                changed |= fixed;
                if (logger != null) {
                    logger.onFix(original, molecule, result, fixer, fixed);
                }
                check();
            }
            results = check();
        }
        if (logger != null) {
            logger.onLastCheck(molecule, results);
        }
        return results.isEmpty();
    }

    @Override
    public boolean fix(StructureCheckerResult result) {
        StructureFixer fixer = getConfiguredFixer(result);
        if (fixer == null) {
            return false;
        }
        Molecule original = logger != null ? molecule.cloneMolecule() : null;
        boolean fixed = fixer.fix(result);
        if (logger != null) {
            logger.onFix(original, molecule, result, fixer, fixed);
        }
        return fixed;
    }

    private StructureCheckerResult findResult(StructureChecker checker) {
        for (StructureCheckerResult result : resultList) {
            if (result.getSource() == checker) {
                return result;
            }
        }
        return null;
    }
}
