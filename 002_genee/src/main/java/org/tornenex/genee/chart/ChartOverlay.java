package org.tornenex.genee.chart;

import java.awt.Graphics2D;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Something drawn over a chart's data, in the chart's world coordinates (e.g. a regression line).
 */
public interface ChartOverlay {

    void paint(Graphics2D g2, GENEEChart chart, CoordinateMapper coordinateMapper);
}
