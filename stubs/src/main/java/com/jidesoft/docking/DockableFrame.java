/*
 * Stand-in for JIDE's commercial com.jidesoft.docking.DockableFrame (not in jide-oss): a plain-Swing
 * panel with a key and the context the project asks about. In plain Swing nothing is docked or
 * hidden automatically, so the context never reports an auto-hidden frame as showing.
 */
package com.jidesoft.docking;

import javax.swing.JPanel;

public class DockableFrame extends JPanel {

    /**
     * The docking state of a frame.
     */
    public static class DockContext {

        public boolean isAutohideShowing() {
            return false;
        }
    }

    private final String key;

    private final DockContext context = new DockContext();

    public DockableFrame(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public DockContext getContext() {
        return context;
    }
}
