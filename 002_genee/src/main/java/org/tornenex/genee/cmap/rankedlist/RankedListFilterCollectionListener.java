package org.tornenex.genee.cmap.rankedlist;

import java.util.EventListener;

/**
 * Hears when the instances that pass a {@link RankedListFilterCollection} change.
 */
public interface RankedListFilterCollectionListener extends EventListener {

    void filterChanged(RankedListFilterCollectionEvent e);
}
