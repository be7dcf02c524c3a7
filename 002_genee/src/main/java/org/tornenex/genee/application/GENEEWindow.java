package org.tornenex.genee.application;

import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;

/**
 * A window of the application: documents, views, input dialogs and tool windows all live inside
 * the main frame and are made by the {@link WindowManager}.
 */
public abstract class GENEEWindow extends JInternalFrame {

    protected GENEEWindow(String title) {
        super(title, true, true, true, true);
    }

    /**
     * Shows the window, brings it to the front and gives it the focus.
     */
    public void activate() {
        setVisible(true);
        toFront();
        try {
            setIcon(false);
            setSelected(true);
        } catch (PropertyVetoException e) {
            // the window stays as it is
        }
    }
}
