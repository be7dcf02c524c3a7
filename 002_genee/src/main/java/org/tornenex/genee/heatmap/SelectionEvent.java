package org.tornenex.genee.heatmap;

import java.util.EventObject;

/**
 * Tells that the selection of a {@link SelectionModel} changed.
 */
public class SelectionEvent extends EventObject {
    public SelectionEvent(SelectionModel source) {
        super(source);
    }
}
