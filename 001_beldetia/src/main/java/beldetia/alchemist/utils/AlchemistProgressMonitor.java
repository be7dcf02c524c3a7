package beldetia.alchemist.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The progress of a long job of a tool: a message, a value out of a maximum and a done flag.
 * Views listen to its property changes ("message", "value", "done").
 */
public class AlchemistProgressMonitor {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String message = "";
    private long length;
    private long value = 0;
    private boolean done = false;
    private volatile boolean canceled = false;

    public AlchemistProgressMonitor(long length) {
        this.length = length;
    }

    public void setMessage(String message) {
        String old = this.message;
        this.message = message;
        support.firePropertyChange("message", old, message);
    }

    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the progress.
     */
    public void set(long value) {
        setTaskValue(value);
    }

    public void setTaskLength(long length) {
        this.length = length;
        support.firePropertyChange("length", null, length);
    }

    public long getTaskLength() {
        return length;
    }

    public void setTaskValue(long value) {
        long old = this.value;
        this.value = value;
        support.firePropertyChange("value", old, value);
    }

    public long getTaskValue() {
        return value;
    }

    /**
     * @return the progress between 0 and 1
     */
    public double getProgress() {
        return length <= 0 ? 0 : Math.min(1.0, (double) value / length);
    }

    public void setDone(boolean done) {
        boolean old = this.done;
        this.done = done;
        support.firePropertyChange("done", old, done);
    }

    public boolean isDone() {
        return done;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Starts again: value 0, not done, not canceled.
     */
    public void reset() {
        canceled = false;
        setDone(false);
        setTaskValue(0);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
