package org.tornenex.genee.heatmap;

import java.util.EventListener;

/**
 * Told when the sizes, gaps or length of a SizesAndPositions change.
 */
public interface SizesAndPositionsListener extends EventListener {

    void sizesAndPositionsChanged(SizesAndPositionsEvent e);
}
