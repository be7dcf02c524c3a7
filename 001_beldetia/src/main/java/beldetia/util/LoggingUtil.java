package beldetia.util;

import java.util.logging.Logger;

/**
 * Creates java.util.logging loggers named after classes.
 */
public class LoggingUtil {

    private LoggingUtil() {
    }

    public static Logger getLogger(Class<?> c) {
        return Logger.getLogger(c.getName());
    }
}
