/*
 * Static logging helpers that write one line per message to standard error. Each line is prefixed
 * with a millisecond timestamp, a level label and the calling thread's name. The shared date
 * formatter and System.err are each locked while in use, so concurrent callers neither corrupt the
 * timestamp nor interleave their lines.
 */
package beldetia.jchem.cluster.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Trace {

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized on
     * it.
     */
    public static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    public static final int ERROR = 0;
    public static final int WARNING = 1;
    public static final int INFO = 2;
    public static final int DEBUG = 3;

    private Trace() {
    }

    private static String getContext(final int kind) {
        StringBuffer sb = new StringBuffer("");
        String type = null;
        // Labels are padded to seven characters so the columns line up; any kind other than the
        // four constants leaves type null, and the prefix then shows "null".
        switch (kind) {
        case ERROR:
            type = "ERROR  ";
            break;
        case WARNING:
            type = "WARNING";
            break;
        case INFO:
            type = "INFO   ";
            break;
        case DEBUG:
            type = "DEBUG  ";
            break;
        }
        final String now;
        synchronized (sdf) {
            now = sdf.format(new Date());
        }
        // A resulting prefix looks like "<timestamp>: INFO   : [main]: ".
        sb.append(now).append(": ");
        sb.append(type).append(": ");
        sb.append("[").append(Thread.currentThread().getName()).append("]: ");
        return sb.toString();
    }

    public static void err(final String msg) {
        println(getContext(ERROR) + msg);
    }
    
    public static void err(final Throwable error) {
        final StringWriter swriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(swriter);
        // The whole stack trace is captured as one string so that it gets a single ERROR prefix
        // and is written under the same lock.
        error.printStackTrace(printWriter);
        err(swriter.toString());
    }

    public static void warn(final String msg) {
        println(getContext(WARNING) + msg);
    }

    public static void info(final String msg) {
        println(getContext(INFO) + msg);
    }

    public static void debug(final String msg) {
        println(getContext(DEBUG) + msg);
    }

    public static void println(final String msg) {
        // Locking System.err keeps each message whole when several threads log at once.
        synchronized (System.err) {
            System.err.println(msg);
        }
    }

}
