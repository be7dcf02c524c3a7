package org.tornenex.genee.chart;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Draws each item as a range along x, from its x start to its x, at its y, with short end marks
 * (e.g. the range of a row's values beside the heat map). Items with a missing end are skipped.
 */
public class RangeRenderer extends AbstractChartRenderer {

    public void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2, CoordinateMapper coordinateMapper) {
        Line2D.Float line = new Line2D.Float();
        for (int series = 0, nseries = chartDataset.getSeriesCount(); series < nseries; series++) {
            for (int item = 0, nitems = chartDataset.getItemCount(series); item < nitems; item++) {
                float start = chartDataset.getXStart(series, item);
                float end = chartDataset.getX(series, item);
                float y = chartDataset.getY(series, item);
                if (Float.isNaN(start) || Float.isNaN(end) || Float.isNaN(y)) {
                    continue;
                }
                float x0 = coordinateMapper.xToPix(start);
                float x1 = coordinateMapper.xToPix(end);
                float ypix = coordinateMapper.yToPix(y);
                float half = Math.max(1, chartPropertiesSupplier.getBarSize(chartDataset, datasetIndex, series, item) / 4);
                g2.setColor(chartPropertiesSupplier.getItemColor(chartDataset, datasetIndex, series, item));
                g2.setStroke(chartPropertiesSupplier.getItemStroke(chartDataset, datasetIndex, series, item));
                line.setLine(x0, ypix, x1, ypix);
                g2.draw(line);
                line.setLine(x0, ypix - half, x0, ypix + half);
                g2.draw(line);
                line.setLine(x1, ypix - half, x1, ypix + half);
                g2.draw(line);
            }
        }
    }
}
