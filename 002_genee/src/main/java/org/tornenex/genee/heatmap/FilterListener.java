package org.tornenex.genee.heatmap;

import java.util.EventListener;

/**
 * Hears changes of a filter.
 */
public interface FilterListener extends EventListener {
    void filterChanged(FilterEvent e);
}
