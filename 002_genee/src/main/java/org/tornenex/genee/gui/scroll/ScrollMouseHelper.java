package org.tornenex.genee.gui.scroll;

import java.awt.event.MouseEvent;
import java.util.List;

import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.heatmap.SizesAndPositions;

/**
 * Maps the mouse position on a scroll bar track back to heat map pixel positions and finds the
 * marker under it.
 */
public class ScrollMouseHelper {

    /**
     * Markers are under two pixels tall, so the mouse hits a marker within this many pixels.
     */
    private static final float TOLERANCE = 2f;

    private ScrollMouseHelper() {
    }

    public static float getLowerPositionForVerticalScroll(MouseEvent e, float scale, int offset) {
        return toPosition(e.getY() - TOLERANCE, scale, offset);
    }

    public static float getUpperPositionForVerticalScroll(MouseEvent e, float scale, int offset) {
        return toPosition(e.getY() + TOLERANCE, scale, offset);
    }

    public static float getLowerPositionForHorizontalScroll(MouseEvent e, float scale, int offset) {
        return toPosition(e.getX() - TOLERANCE, scale, offset);
    }

    public static float getUpperPositionForHorizontalScroll(MouseEvent e, float scale, int offset) {
        return toPosition(e.getX() + TOLERANCE, scale, offset);
    }

    private static float toPosition(float pixel, float scale, int offset) {
        return scale == 0 ? 0 : (pixel - offset) / scale;
    }

    /**
     * Finds, in indices (view indices in ascending order), one whose row or column starts within
     * [position, position + length].
     *
     * @return the index into indices, or -1 when none is there or indices is null
     */
    public static int binarySearch(SizesAndPositions sizesAndPositions, int[] indices, float position, float length) {
        if (indices == null) {
            return -1;
        }
        int low = 0;
        int high = indices.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            float p = sizesAndPositions.getPosition(indices[mid]);
            if (p < position) {
                low = mid + 1;
            } else if (p > position + length) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * Finds, in nodes, one whose position lies within [position, position + length].
     *
     * @return the index into nodes, or -1 when none is there or nodes is null
     */
    public static int binarySearch(List<Node> nodes, float position, float length) {
        if (nodes == null) {
            return -1;
        }
        for (int i = 0, n = nodes.size(); i < n; i++) {
            float p = nodes.get(i).getPosition();
            if (p >= position && p <= position + length) {
                return i;
            }
        }
        return -1;
    }
}
