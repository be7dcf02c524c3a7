package beldetia.jchem.cartridge.util.probe;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts events for diagnostics. It is active when the logger named
 * "&lt;class name&gt;.&lt;probe name&gt;" logs at FINE; each count is then logged.
 */
public class CountProbe {

    private final Logger logger;
    private final AtomicLong counter = new AtomicLong();

    public CountProbe(Class clazz, String name) {
        this.logger = Logger.getLogger(clazz.getName() + "." + name);
    }

    public boolean isActive() {
        return logger.isLoggable(Level.FINE);
    }

    public long count() {
        long value = counter.incrementAndGet();
        logger.fine(logger.getName() + "=" + value);
        return value;
    }
}
