package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.tornenex.genee.chart.grid.ChartUtil;
import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Draws each item as a bar. An item with an extent on x (a histogram bin) spans its x start to x
 * end and its y start to y; a point item gets a bar of the supplier's bar size centred on it,
 * from zero (kept within the axis range) to its value. Horizontal bars grow along x from zero
 * to the x value, centred on the y value. Colours come from the properties supplier (black
 * without one).
 */
public class BarRenderer extends AbstractChartRenderer {

    private static final Color DEFAULT_COLOR = Color.BLACK;
    private boolean outlined;
    private boolean horizontal;

    /**
     * @param outlined whether each bar also gets a darker outline
     */
    public BarRenderer(boolean outlined) {
        this.outlined = outlined;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    public int getItemIndex(GENEEChart chart, CoordinateMapper coordinateMapper, XYChartDataset chartDataset,
                            int datasetIndex, int seriesIndex, int xpix, int ypix) {
        if (horizontal) {
            return super.getItemIndex(chart, coordinateMapper, chartDataset, datasetIndex, seriesIndex, xpix, ypix);
        }
        return ChartUtil.findSortedBarItemIndex(chartPropertiesSupplier, coordinateMapper, chartDataset, datasetIndex,
                seriesIndex, xpix, ypix);
    }

    public void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2, CoordinateMapper coordinateMapper) {
        Rectangle2D.Float rect = new Rectangle2D.Float();
        for (int series = 0, nseries = chartDataset.getSeriesCount(); series < nseries; series++) {
            for (int item = 0, nitems = chartDataset.getItemCount(series); item < nitems; item++) {
                float x = chartDataset.getX(series, item);
                float y = chartDataset.getY(series, item);
                if (Float.isNaN(x) || Float.isNaN(y)) {
                    continue;
                }
                float barSize = chartPropertiesSupplier != null
                        ? chartPropertiesSupplier.getBarSize(chartDataset, datasetIndex, series, item) : 0;
                if (horizontal) {
                    float x0 = coordinateMapper.xToPix(baseline(coordinateMapper.getXMin(), coordinateMapper.getXMax()));
                    float x1 = coordinateMapper.xToPix(x);
                    float yc = coordinateMapper.yToPix(y);
                    if (barSize <= 0) {
                        barSize = Math.abs(coordinateMapper.getYPixPerUnit()) * 0.8f;
                    }
                    rect.setRect(Math.min(x0, x1), yc - barSize / 2, Math.abs(x1 - x0), barSize);
                } else {
                    float xStart = chartDataset.getXStart(series, item);
                    float xEnd = chartDataset.getXEnd(series, item);
                    float px0;
                    float px1;
                    float y0;
                    if (xStart != xEnd) {
                        px0 = coordinateMapper.xToPix(xStart);
                        px1 = coordinateMapper.xToPix(xEnd);
                        y0 = chartDataset.getYStart(series, item);
                        if (y0 == y) {
                            y0 = baseline(coordinateMapper.getYMin(), coordinateMapper.getYMax());
                        }
                    } else {
                        if (barSize <= 0) {
                            barSize = Math.abs(coordinateMapper.getXPixPerUnit()) * 0.8f;
                        }
                        float xc = coordinateMapper.xToPix(x);
                        px0 = xc - barSize / 2;
                        px1 = xc + barSize / 2;
                        y0 = baseline(coordinateMapper.getYMin(), coordinateMapper.getYMax());
                    }
                    float py0 = coordinateMapper.yToPix(y0);
                    float py1 = coordinateMapper.yToPix(y);
                    rect.setRect(Math.min(px0, px1), Math.min(py0, py1), Math.abs(px1 - px0), Math.abs(py1 - py0));
                }
                Color color = chartPropertiesSupplier != null
                        ? chartPropertiesSupplier.getItemColor(chartDataset, datasetIndex, series, item) : DEFAULT_COLOR;
                g2.setColor(color);
                g2.fill(rect);
                if (outlined) {
                    g2.setColor(color.darker());
                    g2.draw(rect);
                }
            }
        }
    }

    /**
     * Zero, or the end of the axis range nearest to it when zero is outside the range.
     */
    private static float baseline(float min, float max) {
        float low = Math.min(min, max);
        float high = Math.max(min, max);
        return Math.max(low, Math.min(high, 0f));
    }
}
