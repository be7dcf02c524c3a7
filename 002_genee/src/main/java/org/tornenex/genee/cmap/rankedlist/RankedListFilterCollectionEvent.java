package org.tornenex.genee.cmap.rankedlist;

import java.util.EventObject;

/**
 * Tells that the instances passing a {@link RankedListFilterCollection} changed.
 */
public class RankedListFilterCollectionEvent extends EventObject {

    public RankedListFilterCollectionEvent(RankedListFilterCollection source) {
        super(source);
    }
}
