package beldetia.checkers.logger;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Passes each event on to all loggers added, in the order they were added.
 */
public class CheckerLoggerGroup implements StructureCheckerLogger, Closeable {

    private final List<StructureCheckerLogger> loggers = new ArrayList<StructureCheckerLogger>();

    public void add(StructureCheckerLogger logger) {
        loggers.add(logger);
    }

    public void remove(StructureCheckerLogger logger) {
        loggers.remove(logger);
    }

    @Override
    public void onFirstCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        for (StructureCheckerLogger logger : loggers) {
            logger.onFirstCheck(molecule, resultList);
        }
    }

    @Override
    public void onFix(Molecule originalMolecule, Molecule fixedMolecule,
            StructureCheckerResult checkerResult, StructureFixer appliedFixer, boolean fixResult) {
        for (StructureCheckerLogger logger : loggers) {
            logger.onFix(originalMolecule, fixedMolecule, checkerResult, appliedFixer, fixResult);
        }
    }

    @Override
    public void onLastCheck(Molecule molecule, List<StructureCheckerResult> resultList) {
        for (StructureCheckerLogger logger : loggers) {
            logger.onLastCheck(molecule, resultList);
        }
    }

    @Override
    public void closeLog() {
        for (StructureCheckerLogger logger : loggers) {
            logger.closeLog();
        }
    }

    /**
     * Closes the loggers that are {@link Closeable}, and ends the log of the others.
     */
    @Override
    public void close() throws IOException {
        for (StructureCheckerLogger logger : loggers) {
            if (logger instanceof Closeable) {
                ((Closeable) logger).close();
            } else {
                logger.closeLog();
            }
        }
    }
}
