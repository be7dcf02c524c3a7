package org.tornenex.genee.gui;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Work that runs off the event thread. doInBackground runs on a worker thread; succeeded runs on
 * the event thread with its result. A failure is reported in an error dialog (printed when
 * headless).
 */
public abstract class BackgroundTask<T> extends SwingWorker<T, Void> implements ProgressNotifier {

    private final String name;

    public BackgroundTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    protected abstract T doInBackground() throws Exception;

    /**
     * Called on the event thread with the result of doInBackground.
     */
    protected void succeeded(T result) {
    }

    /**
     * Called on the event thread when doInBackground threw.
     */
    protected void failed(Throwable cause) {
        cause.printStackTrace();
        if (!GraphicsEnvironment.isHeadless()) {
            String message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), name + ": " + message);
        }
    }

    @Override
    protected final void done() {
        if (isCancelled()) {
            return;
        }
        T result;
        try {
            result = get();
        } catch (ExecutionException e) {
            failed(e.getCause() != null ? e.getCause() : e);
            return;
        } catch (InterruptedException e) {
            failed(e);
            return;
        }
        succeeded(result);
    }
}
