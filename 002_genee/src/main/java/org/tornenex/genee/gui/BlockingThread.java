/*
 * Runs doInBackground on a worker thread while a modal progress dialog blocks the constructing
 * thread. The worker closes the dialog however the work ends. The stop button closes the dialog
 * and interrupts the worker, so the work only ends early if doInBackground responds to the
 * interrupt.
 */
package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class BlockingThread {

    private ProgressDialog dialog;
    private Thread thread;

    public BlockingThread(String title, boolean showStopButton) {
        thread = new Thread() {
            public void run() {
                try {
                    doInBackground();
                } catch (Throwable e) {
                    e.printStackTrace();
                    String message = (e instanceof OutOfMemoryError) ? "Not enough memory available." : e.getMessage();
                    // A readable message is shown on its own; with no message, a generic text is
                    // shown and the exception is passed to the error dialog.
                    if (message != null && !message.equals("")) {
                        e = null;
                    } else {
                        message = "An unexpected error occurred.";
                    }
                    // Closed before the error dialog opens so the modal progress dialog is not
                    // left on top of it.
                    dispose();
                    UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), message, title, e);
                } finally {
                    try { dispose(); } catch (Exception x) { x.printStackTrace(); }
                }
            }
        };

        dialog = new ProgressDialog(title, true, showStopButton);
        dialog.addStopActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
                thread.interrupt();
            }
        });
        thread.start();
        // The thread is started first because setVisible(true) does not return until dispose hides
        // the dialog.
        dialog.setVisible(true);        // blocking method
    }

    protected abstract void doInBackground() throws Exception;

    private void dispose() {
        dialog.setVisible(false);
        dialog.dispose();
    }

}
