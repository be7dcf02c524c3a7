package beldetia.jchem.gui;

import beldetia.jchem.file.ProgressWriter;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * A progress writer that shows the progress in a progress monitor window;
 * its Cancel button cancels the operation.
 */
public class ProgressReporter extends ProgressWriter {

    private final ProgressMonitor monitor;
    private final boolean cancelable;

    /**
     * @param parent the window the monitor belongs to
     * @param message the message above the progress bar
     * @param note the first note under it
     * @param cancelable whether the Cancel button cancels the operation
     * @param min the smallest progress value
     * @param max the largest progress value
     */
    public ProgressReporter(Component parent, String message, String note, boolean cancelable,
            int min, int max) {
        super(note, min, max);
        this.cancelable = cancelable;
        monitor = new ProgressMonitor(parent, message, note, min, max);
        monitor.setMillisToDecideToPopup(200);
        monitor.setMillisToPopup(200);
    }

    @Override
    public void setNote(final String note) {
        super.setNote(note);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                monitor.setNote(note);
            }
        });
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        setNote(text.trim());
    }

    @Override
    public void setProgress(final long progress) {
        super.setProgress(progress);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                monitor.setProgress((int) Math.min(progress, Integer.MAX_VALUE));
            }
        });
    }

    @Override
    public void setMaximum(final long maximum) {
        super.setMaximum(maximum);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                monitor.setMaximum((int) Math.min(maximum, Integer.MAX_VALUE));
            }
        });
    }

    @Override
    public boolean isCanceled() {
        return super.isCanceled() || (cancelable && monitor.isCanceled());
    }

    @Override
    public void close() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                monitor.close();
            }
        });
    }
}
