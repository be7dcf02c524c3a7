package beldetia.chart.gui;

import beldetia.chart.dataset.DataSource;
import beldetia.chart.dataset.Interval;
import beldetia.chart.model.Chart;
import beldetia.chart.model.ChartEntry;
import beldetia.chart.model.Transformer;
import beldetia.chart.renderer.ChartRenderer;
import beldetia.chart.renderer.RenderOptions;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * Shows a chart in the whole component; a highlighted part of one data source is drawn over it in
 * the highlight colour. Property changes ("domain", "range", "highlight") are reported through
 * {@link #getPropertyChangeSupport}.
 */
public class DefaultChartComponent extends JComponent {

    private static final long serialVersionUID = 1L;

    private Chart chart;
    private final RenderOptions options = new RenderOptions(new Interval<Double>(0.0, 1.0), new Interval<Double>(0.0, 1.0));
    private final Transformer transformer = new Transformer(options);
    private ChartPainter painter = new DefaultChartPainter();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private DataSource highlightSource;
    private Interval<Double> highlightInterval;
    private double minimumDomain;
    private double minimumRange;

    public DefaultChartComponent() {
        setOpaque(true);
    }

    /**
     * Shows the chart over its whole domain and range.
     */
    public void setChart(Chart chart) {
        this.chart = chart;
        options.setDomain(chart.getDomain());
        options.setRange(chart.getRange());
        repaint();
    }

    public Chart getChart() {
        return chart;
    }

    public RenderOptions getOptions() {
        return options;
    }

    public Transformer getTransformer() {
        return transformer;
    }

    public PropertyChangeSupport getPropertyChangeSupport() {
        return support;
    }

    public void setPainter(ChartPainter painter) {
        this.painter = painter;
    }

    public void setDecimalCount(int domainDecimals, int rangeDecimals) {
        options.setDecimals(domainDecimals, rangeDecimals);
        repaint();
    }

    public void setMinimumDomain(double minimum) {
        minimumDomain = minimum;
    }

    public double getMinimumDomain() {
        return minimumDomain;
    }

    public void setMinimumRange(double minimum) {
        minimumRange = minimum;
    }

    public double getMinimumRange() {
        return minimumRange;
    }

    /**
     * Highlights the part of the source within the interval; nulls clear the highlight.
     */
    public void setHighlight(DataSource source, Interval<Double> interval) {
        highlightSource = source;
        highlightInterval = interval;
        repaint();
    }

    public Interval<Double> getHighlightedInterval() {
        return highlightInterval;
    }

    /**
     * Highlights what the highlightable entries give for the place at pixel x and reports it as
     * the "highlight" property.
     */
    protected void highlightAt(int x) {
        if (chart == null) {
            return;
        }
        double location = transformer.getDomainElement(x);
        for (ChartEntry e : chart.getEntries()) {
            if (e.isHighlightable() && e.getSource().getHighlightModel() != null) {
                Interval<Double> h = e.getSource().getHighlightModel().getHighlight(location);
                if (h != null) {
                    Interval<Double> old = highlightInterval;
                    setHighlight(e.getSource(), h);
                    support.firePropertyChange("highlight", old, h);
                    return;
                }
            }
        }
    }

    /**
     * Sets the plot area to the component less its insets.
     */
    protected void updatePixels() {
        Insets in = getInsets();
        options.setHorizontalPixels(new Interval<Integer>(in.left, getWidth() - in.right - 1));
        options.setVerticalPixels(new Interval<Integer>(in.top, getHeight() - in.bottom - 1));
    }

    @Override
    protected void paintComponent(Graphics g) {
        updatePixels();
        ChartRenderer renderer = new ChartRenderer(options, transformer);
        painter.paintChart(g, options, chart, renderer, transformer);
        if (highlightSource != null && highlightInterval != null && options.isValid()) {
            renderer.render((Graphics2D) g, highlightSource, highlightInterval, options.getHighlightColor());
        }
    }
}
