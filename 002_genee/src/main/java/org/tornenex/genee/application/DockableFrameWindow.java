package org.tornenex.genee.application;

import java.awt.Frame;

/**
 * A view or tool window that can be placed beside another one. In this plain-Swing program the
 * window manager does the placing, so it is the window's docking manager.
 */
public class DockableFrameWindow extends DefaultWindowManager.WMWindow {

    private final DefaultWindowManager dockingManager;

    public DockableFrameWindow(DefaultWindowManager dockingManager, Frame owner, String key, String title, int windowType) {
        super(owner, key, title, windowType);
        this.dockingManager = dockingManager;
    }

    public DefaultWindowManager getDockingManager() {
        return dockingManager;
    }
}
