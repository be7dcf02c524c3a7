package org.tornenex.genee.heatmap;

import java.util.EventObject;

/**
 * Tells that a filter changed.
 */
public class FilterEvent extends EventObject {
    public FilterEvent(Object source) {
        super(source);
    }
}
