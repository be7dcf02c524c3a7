package org.tornenex.genee.cmap.rankedlist;

import java.util.EventListener;

/**
 * Hears when the instances of a {@link HighlightTrack} or the way they are shown change.
 */
public interface HighlightTrackListener extends EventListener {

    void trackChanged(HighlightTrackEvent e);
}
