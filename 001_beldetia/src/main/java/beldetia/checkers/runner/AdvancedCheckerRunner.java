package beldetia.checkers.runner;

import beldetia.checkers.logger.StructureCheckerLogger;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;

/**
 * A checker runner that reports each check and fix to a logger.
 */
public class AdvancedCheckerRunner extends BasicCheckerRunner {

    public AdvancedCheckerRunner(ConfigurationReader configurationReader) {
        super(configurationReader);
    }

    /**
     * Sets the logger receiving the check and fix events.
     */
    public void setLogger(StructureCheckerLogger logger) {
        this.logger = logger;
    }

    /**
     * @return the logger, or null
     */
    public StructureCheckerLogger getLogger() {
        return logger;
    }
}
