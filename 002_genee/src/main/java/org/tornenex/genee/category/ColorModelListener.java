package org.tornenex.genee.category;

import java.util.EventListener;

/**
 * Listener interface for ColorModelEvent notifications.
 */
public interface ColorModelListener extends EventListener {

    /**
     * Fired whenever the color model changes.
     *
     * @param event
     */
    void colorModelChanged(ColorModelEvent event);
}
