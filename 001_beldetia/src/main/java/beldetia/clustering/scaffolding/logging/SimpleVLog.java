package beldetia.clustering.scaffolding.logging;

import java.io.PrintStream;

import org.apache.commons.logging.Log;

/**
 * Writes the messages up to its level to a stream, and forwards them to a
 * log at debug level.
 */
public class SimpleVLog implements VLog {

    private final Log log;
    private final PrintStream out;
    private final int level;

    /**
     * @param log the log the messages are forwarded to, may be null
     * @param out the stream the messages are written to, may be null
     * @param level 1 verbose, 2 more, 3 most verbose
     */
    public SimpleVLog(Log log, PrintStream out, int level) {
        this.log = log;
        this.out = out;
        this.level = level;
    }

    public boolean isVerboseEnabled() {
        return level >= 1;
    }

    public boolean isVVerboseEnabled() {
        return level >= 2;
    }

    public boolean isVVVerboseEnabled() {
        return level >= 3;
    }

    public void verbose(String message) {
        write(1, message);
    }

    public void vverbose(String message) {
        write(2, message);
    }

    public void vvverbose(String message) {
        write(3, message);
    }

    private void write(int l, String message) {
        if (level < l) {
            return;
        }
        if (out != null) {
            out.println(message);
        }
        if (log != null && log.isDebugEnabled()) {
            log.debug(message);
        }
    }
}
