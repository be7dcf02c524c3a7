package beldetia.chart.model;

import beldetia.chart.dataset.Interval;
import beldetia.chart.renderer.RenderOptions;

/**
 * Converts between chart values and pixels with the current render options; the range grows
 * upwards, the domain to the right or, reversed, to the left.
 */
public class Transformer {

    private final RenderOptions options;
    private boolean reverseDomain;

    public Transformer(RenderOptions options) {
        this.options = options;
    }

    public void setReverseDomain(boolean reverse) {
        reverseDomain = reverse;
    }

    public boolean isReverseDomain() {
        return reverseDomain;
    }

    private static double fraction(double v, Interval<Double> i) {
        double w = i.getMax() - i.getMin();
        return w == 0 ? 0 : (v - i.getMin()) / w;
    }

    public int getX(double domainValue) {
        Interval<Integer> px = options.getHorizontalPixels();
        double f = fraction(domainValue, options.getDomain());
        if (reverseDomain) {
            f = 1 - f;
        }
        return (int) Math.round(px.getMin() + f * (px.getMax() - px.getMin()));
    }

    public int getY(double rangeValue) {
        Interval<Integer> px = options.getVerticalPixels();
        double f = fraction(rangeValue, options.getRange());
        return (int) Math.round(px.getMax() - f * (px.getMax() - px.getMin()));
    }

    public double getDomainElement(int x) {
        Interval<Integer> px = options.getHorizontalPixels();
        Interval<Double> d = options.getDomain();
        double w = px.getMax() - px.getMin();
        double f = w == 0 ? 0 : (x - px.getMin()) / w;
        if (reverseDomain) {
            f = 1 - f;
        }
        return d.getMin() + f * (d.getMax() - d.getMin());
    }

    public double getRangeElement(int y) {
        Interval<Integer> px = options.getVerticalPixels();
        Interval<Double> r = options.getRange();
        double h = px.getMax() - px.getMin();
        double f = h == 0 ? 0 : (px.getMax() - y) / h;
        return r.getMin() + f * (r.getMax() - r.getMin());
    }
}
