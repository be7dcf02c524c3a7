package beldetia.alchemist.utils;

import beldetia.common.util.MProgressMonitor;

/**
 * Lets a calculation that reports to an {@link MProgressMonitor} report to a tool's
 * {@link AlchemistProgressMonitor}.
 */
public class ProgressMonitorWrapper implements MProgressMonitor {

    private final AlchemistProgressMonitor monitor;
    private int minimum = 0;
    private int maximum = 100;

    public ProgressMonitorWrapper(AlchemistProgressMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public MProgressMonitor newInstance() {
        return new ProgressMonitorWrapper(monitor);
    }

    @Override
    public void initProgressMonitor(String message, int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
        if (monitor != null) {
            monitor.setMessage(message);
            monitor.setTaskLength(maximum - minimum);
            monitor.setTaskValue(0);
            monitor.setDone(false);
        }
    }

    @Override
    public void setProgressValue(int value) {
        if (monitor != null) {
            monitor.setTaskValue(value - minimum);
            if (value >= maximum) {
                monitor.setDone(true);
            }
        }
    }

    @Override
    public int getMaximum() {
        return maximum;
    }

    @Override
    public boolean isCanceled() {
        return monitor != null && monitor.isCanceled();
    }
}
