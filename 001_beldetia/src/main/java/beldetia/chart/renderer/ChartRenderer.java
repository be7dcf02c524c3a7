package beldetia.chart.renderer;

import beldetia.chart.dataset.DataSet;
import beldetia.chart.dataset.DataSetEntry;
import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.model.Transformer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Draws data sources onto the plot area of the render options.
 */
public class ChartRenderer {

    private final RenderOptions options;
    private final Transformer transformer;

    public ChartRenderer(RenderOptions options, Transformer transformer) {
        this.options = options;
        this.transformer = transformer;
    }

    /**
     * The sampling distance that gives about one point per pixel.
     */
    public double getSamplingDistance() {
        Interval<Integer> px = options.getHorizontalPixels();
        double width = Math.max(1, px.getMax() - px.getMin());
        return (options.getDomain().getMax() - options.getDomain().getMin()) / width;
    }

    public void render(Graphics2D g, ChartEntry entry) {
        render(g, entry.getSource(), options.getDomain(), entry.getColor());
    }

    /**
     * Draws the part of the source that lies in the given domain, clipped to the plot area.
     */
    public void render(Graphics2D g, DataSource source, Interval<Double> domain, Color color) {
        if (!options.isValid() || source == null || domain == null) {
            return;
        }
        Interval<Double> visible = new Interval<Double>(Math.max(domain.getMin(), options.getDomain().getMin()),
                Math.min(domain.getMax(), options.getDomain().getMax()));
        Interval<Integer> hp = options.getHorizontalPixels();
        Interval<Integer> vp = options.getVerticalPixels();
        Shape clip = g.getClip();
        g.clipRect(hp.getMin(), vp.getMin(), hp.getMax() - hp.getMin() + 1, vp.getMax() - vp.getMin() + 1);
        g.setColor(color);
        DataSet<?> data = source.getDataSet(getSamplingDistance(), visible);
        int base = transformer.getY(Math.max(options.getRange().getMin(), Math.min(0, options.getRange().getMax())));
        int lastX = 0;
        int lastY = 0;
        boolean first = true;
        for (DataSetEntry<?> e : data) {
            int x = transformer.getX(e.getLocation());
            int y = transformer.getY(e.getValue());
            switch (data.getValueType()) {
                case LINE:
                    if (!first) {
                        g.drawLine(lastX, lastY, x, y);
                    }
                    break;
                case LINEPEAKS:
                    g.drawLine(x, base, x, y);
                    break;
                case POINT:
                    g.fillRect(x - 1, y - 1, 3, 3);
                    break;
                case INFO:
                    String label = e.getInfo() == null ? "" : e.getInfo().toString();
                    int w = g.getFontMetrics().stringWidth(label);
                    g.drawString(label, x - w / 2, Math.max(vp.getMin() + g.getFontMetrics().getAscent(), y - 4));
                    break;
            }
            lastX = x;
            lastY = y;
            first = false;
        }
        g.setClip(clip);
    }
}
