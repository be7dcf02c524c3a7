package org.tornenex.genee.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.tornenex.genee.heatmap.CoordinateMapper;

/**
 * Draws each item as a bar spanning its x start to x end and its y start to y (horizontal bars
 * swap the axes), in black.
 */
public class BarRenderer implements ChartRenderer {

    private final Color color = Color.BLACK;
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

    public void paint(XYChartDataset chartDataset, int datasetIndex, Graphics2D g2, CoordinateMapper coordinateMapper) {
        Rectangle2D.Float rect = new Rectangle2D.Float();
        for (int series = 0, nseries = chartDataset.getSeriesCount(); series < nseries; series++) {
            for (int item = 0, nitems = chartDataset.getItemCount(series); item < nitems; item++) {
                float y0 = chartDataset.getYStart(series, item);
                float y1 = chartDataset.getY(series, item);
                float x0 = chartDataset.getXStart(series, item);
                float x1 = chartDataset.getXEnd(series, item);
                if (Float.isNaN(y1)) {
                    continue;
                }
                float px0 = horizontal ? coordinateMapper.xToPix(y0) : coordinateMapper.xToPix(x0);
                float px1 = horizontal ? coordinateMapper.xToPix(y1) : coordinateMapper.xToPix(x1);
                float py0 = horizontal ? coordinateMapper.yToPix(x0) : coordinateMapper.yToPix(y0);
                float py1 = horizontal ? coordinateMapper.yToPix(x1) : coordinateMapper.yToPix(y1);
                rect.setRect(Math.min(px0, px1), Math.min(py0, py1), Math.abs(px1 - px0), Math.abs(py1 - py0));
                g2.setColor(color);
                g2.fill(rect);
                if (outlined) {
                    g2.setColor(color.darker());
                    g2.draw(rect);
                }
            }
        }
    }
}
