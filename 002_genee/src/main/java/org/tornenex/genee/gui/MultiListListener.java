package org.tornenex.genee.gui;

import java.util.EventListener;

/**
 * Told when items move between the lists of a ThreeListsComponent.
 */
public interface MultiListListener extends EventListener {

    void valueChanged(MultiListEvent e);
}
