package beldetia.checkers.runner.configuration.reader;

import beldetia.checkers.StructureChecker;

import java.util.List;

/**
 * Supplies the checkers a checker runner runs, with their fix settings.
 */
public interface ConfigurationReader {

    /**
     * Returns the configured checkers. The same list is returned on each call, so changes of it
     * are seen by the runner.
     */
    List<StructureChecker> getCheckerList();
}
