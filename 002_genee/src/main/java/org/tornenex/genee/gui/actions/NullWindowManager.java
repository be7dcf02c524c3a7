package org.tornenex.genee.gui.actions;

import org.tornenex.genee.application.DefaultWindowManager;

/**
 * A window manager for running tools without a user interface: it makes no main window, and the
 * windows it makes are never placed on screen.
 */
public class NullWindowManager extends DefaultWindowManager {

    @Override
    public void init() {
    }
}
