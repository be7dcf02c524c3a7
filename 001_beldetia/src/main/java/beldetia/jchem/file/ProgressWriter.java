package beldetia.jchem.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the progress of a long database operation (import, export,
 * regeneration) and tells it whether it was canceled. Messages logged through
 * it go to the loggers added, or to standard error when there is none.
 */
public class ProgressWriter {

    /** Receives the messages logged through a progress writer. */
    public interface Logger {
        /**
         * @param severity 0 error, 1 warning, 2 info
         * @param message the message
         * @param t the cause, may be null
         */
        void addMessage(int severity, String message, Throwable t);
    }

    private String note;
    private String text = "";
    private long minimum;
    private long maximum;
    private long progress;
    private volatile boolean canceled = false;
    private final List<Logger> loggers = new ArrayList<Logger>();

    /**
     * @param note the first note
     * @param min the smallest progress value
     * @param max the largest progress value
     */
    public ProgressWriter(String note, long min, long max) {
        this.note = note;
        this.minimum = min;
        this.maximum = max;
        this.progress = min;
    }

    public synchronized String getNote() {
        return note;
    }

    public synchronized void setNote(String note) {
        this.note = note;
    }

    /** The longer description of the current step. */
    public synchronized String getText() {
        return text;
    }

    public synchronized void setText(String text) {
        this.text = text;
    }

    public synchronized long getProgress() {
        return progress;
    }

    public synchronized void setProgress(long progress) {
        this.progress = progress;
    }

    public synchronized long getMinimum() {
        return minimum;
    }

    public synchronized void setMinimum(long minimum) {
        this.minimum = minimum;
    }

    public synchronized long getMaximum() {
        return maximum;
    }

    public synchronized void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    /**
     * Starts a new step: the progress goes back to the minimum and the note
     * and text are cleared. A cancel request stays.
     */
    public synchronized void reset() {
        progress = minimum;
        note = "";
        text = "";
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Asks the operation to stop. */
    public void cancel() {
        canceled = true;
    }

    public synchronized void addLogger(Logger logger) {
        loggers.add(logger);
    }

    /**
     * Logs a message.
     *
     * @param severity 0 error, 1 warning, 2 info
     * @param message the message
     * @param t the cause, may be null
     */
    public void log(int severity, String message, Throwable t) {
        List<Logger> ls;
        synchronized (this) {
            ls = new ArrayList<Logger>(loggers);
        }
        if (ls.isEmpty()) {
            System.err.println(message);
            if (t != null) {
                t.printStackTrace();
            }
            return;
        }
        for (Logger l : ls) {
            l.addMessage(severity, message, t);
        }
    }

    /** Ends the reporting. */
    public void close() {
    }
}
