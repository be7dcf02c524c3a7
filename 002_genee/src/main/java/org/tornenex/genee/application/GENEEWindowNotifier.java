package org.tornenex.genee.application;

/**
 * Told when a window is shown and when it is hidden.
 */
public interface GENEEWindowNotifier {

    void notifyShowing();

    void notifyHidden();
}
