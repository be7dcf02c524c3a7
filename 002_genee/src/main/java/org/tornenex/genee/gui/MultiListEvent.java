package org.tornenex.genee.gui;

import java.util.EventObject;

/**
 * Items moved between the lists of a ThreeListsComponent.
 */
public class MultiListEvent extends EventObject {

    public MultiListEvent(Object source) {
        super(source);
    }
}
