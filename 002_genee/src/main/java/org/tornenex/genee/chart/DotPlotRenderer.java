/*
 * Draws each series of a dataset as a column of points. Each item's y is its value, and its x is
 * the series index plus a random offset of up to 0.45, so the items of series k fall around x = k.
 * The color comes from the chart properties supplier, and LineAndShapeRenderer.paintSinglePoint
 * paints the shape.
 */
package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Random;

import org.tornenex.genee.heatmap.CoordinateMapper;
import org.tornenex.genee.heatmap.WorldCoordinateMapper;

/**
 * Renderer for dot plots. x positions for series points are random, jittered around the center.
 */
public class DotPlotRenderer extends AbstractChartRenderer {

  /**
   * Delegates to the supplier, which sizes the margin from its largest point size.
   */
  public float getGutter() {
    return chartPropertiesSupplier.getGutter();
  }

  public void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2,
                    CoordinateMapper worldCoordinateMapper) {
    for (int i = 0, nseries = chartDataset.getSeriesCount(); i < nseries; i++) {
      paintPoints(g2, worldCoordinateMapper, chartDataset, datasetIndex, i);
    }
  }

  private void paintPoints(Graphics2D g2, CoordinateMapper worldCoordinateMapper,
                           XYChartDataset chartDataset, int datasetIndex, int seriesIndex) {
    // The fixed seed restarts the same sequence for each series on every paint, so points keep
    // their jittered positions across repaints instead of jumping.
    Random random = new Random(123123);

    for (int j = 0, nitems = chartDataset.getItemCount(seriesIndex); j < nitems; j++) {
      float y = chartDataset.getY(seriesIndex, j);
      // Maps [0, 1) onto [seriesIndex - 0.45, seriesIndex + 0.45], so points scatter around x = seriesIndex.
      float x = WorldCoordinateMapper.linearScale(random.nextFloat(), 0, 1, seriesIndex - .45f, seriesIndex + .45f);
      float xpix = worldCoordinateMapper.xToPix(x);
      float ypix = worldCoordinateMapper.yToPix(y);
      Color itemColor = chartPropertiesSupplier.getItemColor(chartDataset, datasetIndex, seriesIndex, j);
      g2.setColor(itemColor);
      LineAndShapeRenderer.paintSinglePoint(chartPropertiesSupplier, g2, xpix, ypix,
                             chartDataset, datasetIndex, seriesIndex, j);
    }
  }
}
