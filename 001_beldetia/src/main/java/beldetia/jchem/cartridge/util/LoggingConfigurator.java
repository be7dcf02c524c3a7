package beldetia.jchem.cartridge.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.LogManager;

/**
 * Sets up <code>java.util.logging</code> for the JChem Server: unless the
 * system property <code>java.util.logging.config.file</code> is given, the
 * <code>logging.properties</code> file beside the server's properties file is
 * used when it exists. The same file is read again by the server's reload
 * command.
 */
public class LoggingConfigurator {

    public static final String LOGGING_CONFIG_FILE_PROPERTY = "java.util.logging.config.file";

    public LoggingConfigurator() throws IOException {
        if (System.getProperty(LOGGING_CONFIG_FILE_PROPERTY) == null) {
            File configDir = new File(JccConfig.getInstance().getPropsFileName()).getAbsoluteFile().getParentFile();
            File loggingConfig = new File(configDir, "logging.properties");
            if (!loggingConfig.isFile()) {
                return;
            }
            System.setProperty(LOGGING_CONFIG_FILE_PROPERTY, loggingConfig.getPath());
        }
        LogManager.getLogManager().readConfiguration();
    }
}
