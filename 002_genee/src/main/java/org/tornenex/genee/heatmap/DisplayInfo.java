package org.tornenex.genee.heatmap;

import javax.swing.JComponent;

import org.tornenex.genee.application.GENEEWindowNotifier;

/**
 * What a viewable node shows: its component, and the notifier its window tells when it is shown or
 * hidden (may be null).
 */
public class DisplayInfo {

    private final JComponent component;

    private final GENEEWindowNotifier notifier;

    public DisplayInfo(JComponent component) {
        this(component, null);
    }

    public DisplayInfo(JComponent component, GENEEWindowNotifier notifier) {
        this.component = component;
        this.notifier = notifier;
    }

    public JComponent getComponent() {
        return component;
    }

    public GENEEWindowNotifier getNotifier() {
        return notifier;
    }
}
