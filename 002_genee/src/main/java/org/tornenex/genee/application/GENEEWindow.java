package org.tornenex.genee.application;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A window of the application, owned by its main frame: documents, views, input dialogs and tool
 * windows are all made by the {@link WindowManager}.
 */
public abstract class GENEEWindow extends JDialog {

    protected GENEEWindow(Frame owner, String title) {
        super(owner, title, false);
    }

    /**
     * Shows the window, brings it to the front and gives it the focus.
     */
    public void activate() {
        setVisible(true);
        toFront();
        requestFocus();
    }
}
