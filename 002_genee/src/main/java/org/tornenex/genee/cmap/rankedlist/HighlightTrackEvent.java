package org.tornenex.genee.cmap.rankedlist;

import java.util.EventObject;

/**
 * Tells that a {@link HighlightTrack} changed.
 */
public class HighlightTrackEvent extends EventObject {

    public HighlightTrackEvent(HighlightTrack source) {
        super(source);
    }
}
