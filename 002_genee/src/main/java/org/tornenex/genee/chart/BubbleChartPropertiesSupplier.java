/*
 * Supplies per-series outline colors, per-item point sizes and shapes, the set of active series
 * names and a color vector for bubble charts.
 */
package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Shape;
import java.util.Set;

import org.tornenex.genee.matrix.Vector;

public interface BubbleChartPropertiesSupplier {

    public Color getSeriesOutlineColor(XYChartDataset dataset, int seriesIndex);

    float getPointSize(XYChartDataset dataset, int seriesIndex, int itemIndex);

    Shape getShape(XYChartDataset dataset, int seriesIndex, int itemIndex, float size);

    Set<Object> getActiveSeriesNames();

    Vector getColorVector();
}
