package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Draws each series as a line through its points, as a marker at each point, or both. Missing
 * (NaN) values break the line.
 */
public class LineAndShapeRenderer extends AbstractChartRenderer {

    public static final String LINES = "lines";

    public static final String POINTS = "points";

    private boolean lines = true;

    private boolean points = true;

    /**
     * Switches the lines ({@link #LINES}) or the markers ({@link #POINTS}) on or off; other names
     * are ignored.
     */
    public void setProperty(String property, boolean visible) {
        if (LINES.equals(property)) {
            lines = visible;
        } else if (POINTS.equals(property)) {
            points = visible;
        }
    }

    public void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2, CoordinateMapper coordinateMapper) {
        Stroke oldStroke = g2.getStroke();
        for (int series = 0, nseries = chartDataset.getSeriesCount(); series < nseries; series++) {
            int nitems = chartDataset.getItemCount(series);
            if (lines && nitems > 0) {
                GeneralPath path = new GeneralPath();
                boolean penDown = false;
                for (int item = 0; item < nitems; item++) {
                    float xpix = coordinateMapper.xToPix(chartDataset.getX(series, item));
                    float ypix = coordinateMapper.yToPix(chartDataset.getY(series, item));
                    if (Float.isNaN(xpix) || Float.isNaN(ypix)) {
                        penDown = false;
                    } else if (penDown) {
                        path.lineTo(xpix, ypix);
                    } else {
                        path.moveTo(xpix, ypix);
                        penDown = true;
                    }
                }
                g2.setColor(chartPropertiesSupplier.getItemColor(chartDataset, datasetIndex, series, 0));
                g2.setStroke(chartPropertiesSupplier.getSeriesStroke(chartDataset, datasetIndex, series));
                g2.draw(path);
                g2.setStroke(oldStroke);
            }
            if (points) {
                for (int item = 0; item < nitems; item++) {
                    float xpix = coordinateMapper.xToPix(chartDataset.getX(series, item));
                    float ypix = coordinateMapper.yToPix(chartDataset.getY(series, item));
                    g2.setColor(chartPropertiesSupplier.getItemColor(chartDataset, datasetIndex, series, item));
                    paintSinglePoint(chartPropertiesSupplier, g2, xpix, ypix, chartDataset, datasetIndex, series, item);
                }
            }
        }
    }

    /**
     * Fills the item's marker centred on the pixel in the current colour; a selected item also
     * gets an outline in its item stroke.
     */
    public static void paintSinglePoint(ChartPropertiesSupplier chartPropertiesSupplier, Graphics2D g2, float xpix,
                                        float ypix, XYChartDataset chartDataset, int datasetIndex, int seriesIndex,
                                        int itemIndex) {
        if (Float.isNaN(xpix) || Float.isNaN(ypix)) {
            return;
        }
        float size = chartPropertiesSupplier.getItemSize(chartDataset, datasetIndex, seriesIndex, itemIndex);
        Shape shape = chartPropertiesSupplier.getItemShape(chartDataset, datasetIndex, seriesIndex, itemIndex, size);
        Shape placed = AffineTransform.getTranslateInstance(xpix - size / 2, ypix - size / 2).createTransformedShape(shape);
        g2.fill(placed);
        if (chartPropertiesSupplier.isSelected(chartDataset, datasetIndex, seriesIndex, itemIndex)) {
            Stroke oldStroke = g2.getStroke();
            Color oldColor = g2.getColor();
            g2.setColor(oldColor.darker());
            g2.setStroke(chartPropertiesSupplier.getItemStroke(chartDataset, datasetIndex, seriesIndex, itemIndex));
            g2.draw(placed);
            g2.setStroke(oldStroke);
            g2.setColor(oldColor);
        }
    }
}
