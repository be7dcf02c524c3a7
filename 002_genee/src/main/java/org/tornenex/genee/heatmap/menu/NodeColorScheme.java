package org.tornenex.genee.heatmap.menu;

import java.awt.Color;

/**
 * Colours the nodes of a dendrogram by their scores.
 */
public interface NodeColorScheme {

    /**
     * The colour of the node's branch.
     */
    Color getColor(String nodeId);

    /**
     * The node's score, or null when it has none.
     */
    Float getValue(String nodeId);
}
