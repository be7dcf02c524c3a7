package org.tornenex.genee.heatmap;

import java.awt.Graphics2D;

import org.tornenex.genee.matrix.Dataset;

/**
 * Paints one element (cell) of a heat map.
 */
public interface ElementPainter {

    ElementPainter copy();

    void draw(Graphics2D g, Dataset dataset, int row, int column, float xpix, float ypix, float colWidth,
            float rowHeight);

    /**
     * @return whether the colour scheme's legend applies to what this painter draws
     */
    boolean setColorScheme(HeatMapColorScheme colorScheme);

    void setProject(Project project);
}
