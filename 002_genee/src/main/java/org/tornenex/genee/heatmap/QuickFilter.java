package org.tornenex.genee.heatmap;

import java.awt.event.ActionListener;

/**
 * A search over the rows or columns of a project whose matches are highlighted.
 */
public interface QuickFilter {

    void addActionListener(ActionListener l);

    void removeActionListener(ActionListener l);

    /**
     * The view indices of the matches.
     */
    int[] getHighlightedIndices();

    Project getProject();
}
