package beldetia.common.util;

/**
 * Progress reporting for long calculations; the caller that starts the calculation hands in the
 * implementation (a dialog, a progress bar).
 */
public interface MProgressMonitor {

    /**
     * Creates a fresh monitor of the same kind, for a new stage of work.
     */
    MProgressMonitor newInstance();

    void initProgressMonitor(String message, int minimum, int maximum);

    void setProgressValue(int value);

    int getMaximum();

    boolean isCanceled();
}
