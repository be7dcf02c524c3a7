package org.tornenex.genee.chart;

import java.awt.Graphics2D;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Draws the series of one chart dataset with the given world-to-pixel mapping, taking colours,
 * shapes and sizes from its properties supplier.
 */
public interface ChartRenderer {

    void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2, CoordinateMapper coordinateMapper);

    void setChartPropertiesSupplier(ChartPropertiesSupplier chartPropertiesSupplier);
}
