/*
 * Draws vertical box plots, one box per item of each series, centered on the item's index on the x
 * axis. For each item it draws a Q1–Q3 box with dashed whiskers and solid caps at the adjacent
 * values, a diamond at the mean with dashed mean ± one standard deviation bars, a 2-pixel median
 * band, and horizontally jittered outlier points. Five flags, set through setProperty with the
 * string constants, switch each of these parts on or off independently. paint casts the dataset to
 * BoxPlotChartDataset, so any other dataset type fails with a ClassCastException. Item hit-testing
 * is delegated to ChartUtil, and tooltips come from the provider installed in the constructor.
 */
package org.tornenex.genee.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Random;

import org.tornenex.genee.chart.grid.ChartUtil;
import org.tornenex.genee.heatmap.CoordinateMapper;
import org.tornenex.genee.heatmap.WorldCoordinateMapper;

public class BoxPlotChartRenderer extends AbstractChartRenderer {

    /**
     * Property keys accepted by setProperty; each one maps to one of the visibility flags below.
     */
    public static final String MEAN = "mean";

    public static final String MEDIAN = "median";

    public static final String OUTLIERS = "outliers";

    public static final String QUANTILES = "quantiles";

    public static final String STANDARD_DEVIATION = "standard.deviation";

    /**
     * Every part is visible until setProperty turns it off.
     */
    private boolean meanVisible = true;

    private boolean medianVisible = true;

    private boolean outliersVisible = true;

    private boolean quantilesVisible = true;

    private boolean standardDeviationVisible = true;

    public BoxPlotChartRenderer() {
        setChartToolTipProvider(new BoxPlotToolTipProvider());
    }

    public int getItemIndex(GENEEChart chart,
                            CoordinateMapper chartCoordinateMapper,
                            XYChartDataset chartDataset, int datasetIndex,
                            int seriesIndex, int xpix, int ypix) {
        // Boxes sit at integer item positions, so the sorted bar-item search is reused to map a
        // pixel to an item.
        return ChartUtil.findSortedBarItemIndex(chartPropertiesSupplier,
                chartCoordinateMapper, chartDataset, datasetIndex, seriesIndex,
                xpix, ypix);
    }

    public void paint(XYChartDataset chartDataset, int datasetIndex,
                      Graphics2D g2, CoordinateMapper worldCoordinateMapper) {

        int count = chartDataset.getSeriesCount();

        // Each series is painted at the same x positions, because x comes from the item index, so
        // boxes of different series overlap.
        for (int seriesIndex = 0; seriesIndex < count; seriesIndex++) {
            paintBoxPlotVertical(g2, worldCoordinateMapper,
                    (BoxPlotChartDataset) chartDataset, datasetIndex,
                    seriesIndex);
        }
    }

    /**
     * Keys that match no constant are ignored without error.
     */
    public void setProperty(String property, boolean visible) {
        if (MEAN.equals(property)) {
            meanVisible = visible;
        } else if (MEDIAN.equals(property)) {
            medianVisible = visible;
        } else if (OUTLIERS.equals(property)) {
            outliersVisible = visible;
        } else if (QUANTILES.equals(property)) {
            quantilesVisible = visible;
        } else if (STANDARD_DEVIATION.equals(property)) {
            standardDeviationVisible = visible;
        }
    }

    private void drawOutliers(Graphics2D g2,
                              CoordinateMapper worldCoordinateMapper,
                              BoxPlotChartDataset chartDataset,
                              int datasetIndex,
                              List<BoxAndWhiskerItem.Outlier> outliers) {

        // A fixed seed makes the jitter identical on every repaint. Because each call starts the
        // sequence again, the nth upper outlier and the nth lower outlier get the same horizontal
        // offset.
        Random random = new Random(123123);

        int npoints = outliers.size();
        for (int i = 0; i < npoints; i++) {
            BoxAndWhiskerItem.Outlier outlier = outliers.get(i);

            float ypix = worldCoordinateMapper.yToPix(outlier.getValue());
            // The jitter is computed in world x units around 0, within ±0.45 of a unit, which is a
            // little wider than the box. For example, a draw of 0.5 lands on 0. The caller
            // translates the graphics so that 0 lines up with the current item.
            float x = WorldCoordinateMapper.linearScale(random.nextFloat(),
                    0.0f, 1.0f, -0.45f, 0.45f);
            float xpix = worldCoordinateMapper.xToPix(x);

            // The color comes from the outlier's own series and item indices, not from the box, so
            // points can differ in color from the box drawn in the default color.
            Color itemColor = chartPropertiesSupplier.getItemColor(chartDataset,
                    datasetIndex, outlier.getSeriesIndex(), outlier.getItemIndex());
            g2.setColor(itemColor);

            LineAndShapeRenderer.paintSinglePoint(chartPropertiesSupplier,
                    g2, xpix, ypix, chartDataset, datasetIndex,
                    outlier.getSeriesIndex(), outlier.getItemIndex());
        }
    }

    private void paintBoxPlotVertical(Graphics2D g2,
                                      CoordinateMapper worldCoordinateMapper,
                                      BoxPlotChartDataset chartDataset,
                                      int datasetIndex, int seriesIndex) {

        // Boxes, whiskers, mean and median use the default color. It is restored after outliers
        // are drawn, because outliers change the current color.
        Color itemColor = chartPropertiesSupplier.getDefaultColor();
        g2.setColor(itemColor);

        int size = chartDataset.getItemCount(seriesIndex);

        for (int itemIndex = 0; itemIndex < size; itemIndex++) {
            // The box is 80% of one x unit, capped at 60 px. For example, 50 px per unit gives 40
            // px, and 100 px per unit gives 80 px, which is clipped to 60 px.
            float barWidth = worldCoordinateMapper.getXPixPerUnit() * 0.8f;

            if (barWidth > 60) {
                barWidth = 60;
            }

            // The item index itself is the x coordinate, matching the categorical mapping where x
            // equals the index.
            float xPix = worldCoordinateMapper.xToPix(itemIndex);

            float xPixStart = xPix - barWidth / 2.0f;
            float xPixEnd = xPix + barWidth / 2.0f;

            // Line length
            float horizontalLineLength = barWidth / 4.0f;

            // The current stroke is saved so that each dashed segment can be followed by solid
            // caps.
            Stroke stroke = g2.getStroke();

            if (quantilesVisible) {

                // Q1 to Q3
                float q1 = chartDataset.getQ1(seriesIndex, itemIndex);
                float q1Pix = worldCoordinateMapper.yToPix(q1);
                float q3Pix = worldCoordinateMapper.yToPix(chartDataset.getQ3(
                        seriesIndex, itemIndex));

                // min and abs make the rectangle valid whichever of Q1 and Q3 maps to the smaller
                // pixel y.
                Rectangle2D.Float rect = new Rectangle2D.Float(
                        xPixStart, Math.min(q1Pix, q3Pix),
                        xPixEnd - xPixStart, Math.abs(q1Pix - q3Pix));
                g2.draw(rect);

                // Q3 to upper adjacent value
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_BEVEL, 1, new float[]{4}, 0));

                // One line object is reused for both whiskers and both caps.
                Line2D.Float line = new Line2D.Float();

                float uavPix = worldCoordinateMapper.yToPix(chartDataset
                        .getUpperAdjacentValue(seriesIndex, itemIndex));

                line.setLine(xPix, uavPix, xPix, q3Pix);
                g2.draw(line);

                // Q1 to lower adjacent value
                float lav = chartDataset.getLowerAdjacentValue(seriesIndex,
                        itemIndex);
                float lavPix = worldCoordinateMapper.yToPix(lav);
                line.setLine(xPix, q1Pix, xPix, lavPix);
                g2.draw(line);

                // The solid stroke is restored before drawing the caps at the two adjacent values.
                g2.setStroke(stroke);

                // Each cap extends a quarter of the box width on both sides of the center, so it
                // spans half the box width.
                line.setLine(xPix - horizontalLineLength, lavPix, xPix
                        + horizontalLineLength, lavPix);
                g2.draw(line);

                line.setLine(xPix - horizontalLineLength, uavPix, xPix
                        + horizontalLineLength, uavPix);
                g2.draw(line);
            }

            // The mean marker and its deviation bars sit 4 px inside the right edge of the box,
            // which keeps them clear of the center whisker.
            float meanIndicatorPos = xPixEnd - 4;

            float meanPix = worldCoordinateMapper.yToPix(chartDataset
                    .getMean(seriesIndex, itemIndex));

            if (meanVisible) {
                float pointSize = 10.0f;
                Shape meanShape = ShapeUtil.createDiamond(pointSize);
                // The diamond is shifted by half the point size on both axes relative to the
                // marker position.
                AffineTransform transform = AffineTransform
                        .getTranslateInstance(meanIndicatorPos - pointSize / 2,
                                meanPix
                                        - pointSize
                                        / 2);
                g2.fill(transform.createTransformedShape(meanShape));
            }

            if (standardDeviationVisible) {
                Stroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE,
                        BasicStroke.JOIN_BEVEL, 0, new float[]{4}, 0);

                g2.setStroke(dashedStroke);

                Line2D.Float line = new Line2D.Float();

                // Upper end of the deviation bar, at mean + sd converted to pixels.
                float ytop = worldCoordinateMapper.yToPix(chartDataset
                        .getMean(seriesIndex, itemIndex)
                        + chartDataset.getStandardDeviation(seriesIndex,
                        itemIndex));
                line.setLine(meanIndicatorPos, meanPix, meanIndicatorPos,
                        ytop);
                g2.draw(line);

                g2.setStroke(stroke);

                line.setLine(meanIndicatorPos - horizontalLineLength, ytop,
                        meanIndicatorPos + horizontalLineLength, ytop);
                g2.draw(line);

                float ybottom = worldCoordinateMapper.yToPix(chartDataset
                        .getMean(seriesIndex, itemIndex)
                        - chartDataset.getStandardDeviation(seriesIndex,
                        itemIndex));
                line.setLine(meanIndicatorPos, meanPix, meanIndicatorPos,
                        ybottom);
                // The dashed stroke is set again because the solid stroke was restored to draw the
                // upper cap.
                g2.setStroke(dashedStroke);

                g2.draw(line);

                g2.setStroke(stroke);

                line.setLine(meanIndicatorPos - horizontalLineLength, ybottom,
                        meanIndicatorPos + horizontalLineLength, ybottom);
                g2.draw(line);
            }

            if (medianVisible) {
                Rectangle2D.Float rect = new Rectangle2D.Float();
                float medianPix = worldCoordinateMapper.yToPix(chartDataset
                        .getMedian(seriesIndex, itemIndex));
                // The median band is 2 px high, starts at the median's pixel row and spans the
                // full box width.
                rect.setRect(xPixStart, medianPix, xPixEnd - xPixStart, 2);
                g2.fill(rect);
            }

            if (outliersVisible) {
                // Outlier x values are computed around world x 0. Translating by the pixel
                // distance from 0 to this item moves them onto the item. For example, if 0 maps to
                // 50 px and item 3 maps to 230 px, the offset is 180 px.
                float outlierOffset = xPix - worldCoordinateMapper.xToPix(0);
                g2.translate(outlierOffset, 0);

                drawOutliers(g2,
                        worldCoordinateMapper,
                        chartDataset,
                        datasetIndex,
                        chartDataset.getUpperOutliers(seriesIndex, itemIndex));

                drawOutliers(g2,
                        worldCoordinateMapper,
                        chartDataset,
                        datasetIndex,
                        chartDataset.getLowerOutliers(seriesIndex, itemIndex));

                // The translation is undone so the next item starts from the untranslated
                // graphics. The box color is reset because drawOutliers left the last outlier's
                // color set.
                g2.translate(-outlierOffset, 0);
                g2.setColor(itemColor);
            }
        }
    }
}
