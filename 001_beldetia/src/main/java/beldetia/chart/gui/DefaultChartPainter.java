package beldetia.chart.gui;

import beldetia.chart.dataset.Interval;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.model.Transformer;
import beldetia.chart.renderer.ChartRenderer;
import beldetia.chart.renderer.RenderOptions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DecimalFormat;

/**
 * Paints a white background, ten grid lines each way with their values, the entries of the chart
 * in their order, and the axis names.
 */
public class DefaultChartPainter implements ChartPainter {

    private static final int STEPS = 10;

    public void paintChart(Graphics graphics, RenderOptions options, Chart chart, ChartRenderer renderer,
            Transformer transformer) {
        Graphics2D g = (Graphics2D) graphics;
        Interval<Integer> hp = options.getHorizontalPixels();
        Interval<Integer> vp = options.getVerticalPixels();
        g.setColor(Color.white);
        g.fillRect(hp.getMin(), vp.getMin(), hp.getMax() - hp.getMin() + 1, vp.getMax() - vp.getMin() + 1);
        if (!options.isValid() || chart == null) {
            return;
        }
        Interval<Double> d = options.getDomain();
        Interval<Double> r = options.getRange();
        DecimalFormat df = format(options.getDomainDecimals());
        DecimalFormat rf = format(options.getRangeDecimals());
        for (int i = 0; i <= STEPS; i++) {
            double dv = d.getMin() + i * (d.getMax() - d.getMin()) / STEPS;
            double rv = r.getMin() + i * (r.getMax() - r.getMin()) / STEPS;
            int x = transformer.getX(dv);
            int y = transformer.getY(rv);
            g.setColor(options.getGridlineColor());
            if (options.isVerticalGridlineVisible()) {
                g.drawLine(x, vp.getMin(), x, vp.getMax());
            }
            if (options.isHorizontalGridlineVisible()) {
                g.drawLine(hp.getMin(), y, hp.getMax(), y);
            }
            g.setColor(Color.darkGray);
            if (options.isHorizontalScalingVisible()) {
                g.drawString(df.format(dv), x + 2, vp.getMax() - 2);
            }
            if (options.isVerticalScalingVisible()) {
                g.drawString(rf.format(rv), hp.getMin() + 2, y - 2);
            }
        }
        for (ChartEntry e : chart.getEntries()) {
            renderer.render(g, e);
        }
        g.setColor(Color.black);
        if (options.isHorizontalScalingVisible() && chart.getAxisXName() != null) {
            int w = g.getFontMetrics().stringWidth(chart.getAxisXName());
            g.drawString(chart.getAxisXName(), hp.getMax() - w - 4, vp.getMax() - g.getFontMetrics().getHeight() - 2);
        }
        if (options.isVerticalScalingVisible() && chart.getAxisYName() != null) {
            g.drawString(chart.getAxisYName(), hp.getMin() + 4, vp.getMin() + g.getFontMetrics().getAscent() + 2);
        }
    }

    private static DecimalFormat format(int decimals) {
        StringBuilder p = new StringBuilder("0");
        if (decimals > 0) {
            p.append('.');
            for (int i = 0; i < decimals; i++) {
                p.append('0');
            }
        }
        return new DecimalFormat(p.toString());
    }
}
