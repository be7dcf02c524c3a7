package beldetia.jchem.cartridge.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the code that runs inside the database. It writes through
 * <code>java.util.logging</code>: debug at FINE, info at INFO, warning at
 * WARNING and error at SEVERE.
 */
public class JCartLogger {

    private final Logger logger;

    private JCartLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public static JCartLogger getLogger(Class clazz) {
        return new JCartLogger(clazz.getName());
    }

    public static JCartLogger getLogger(String name) {
        return new JCartLogger(name);
    }

    /**
     * Returns the stack trace of the throwable as text.
     */
    public static String stackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean isWarningEnabled() {
        return logger.isLoggable(Level.WARNING);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warning(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, throwable.getMessage(), throwable);
    }
}
