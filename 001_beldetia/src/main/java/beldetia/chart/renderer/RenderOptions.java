package beldetia.chart.renderer;

import beldetia.chart.dataset.Interval;

import java.awt.Color;

/**
 * What part of a chart is drawn onto which pixels, and how: the visible domain and range, the
 * pixel intervals of the plot area, grid lines, scales, colours and decimals.
 */
public class RenderOptions {

    private Interval<Double> range;
    private Interval<Double> domain;
    private Interval<Integer> horizontalPixels = new Interval<Integer>(0, 0);
    private Interval<Integer> verticalPixels = new Interval<Integer>(0, 0);
    private boolean horizontalGridlineVisible = true;
    private boolean verticalGridlineVisible = true;
    private boolean horizontalScalingVisible = true;
    private boolean verticalScalingVisible = true;
    private Color gridlineColor = Color.lightGray;
    private Color highlightColor = Color.red;
    private int domainDecimals = 2;
    private int rangeDecimals = 2;

    public RenderOptions(Interval<Double> range, Interval<Double> domain) {
        this.range = range;
        this.domain = domain;
    }

    public Interval<Double> getRange() {
        return range;
    }

    public void setRange(Interval<Double> range) {
        this.range = range;
    }

    public Interval<Double> getDomain() {
        return domain;
    }

    public void setDomain(Interval<Double> domain) {
        this.domain = domain;
    }

    public Interval<Integer> getHorizontalPixels() {
        return horizontalPixels;
    }

    public void setHorizontalPixels(Interval<Integer> pixels) {
        horizontalPixels = pixels;
    }

    public Interval<Integer> getVerticalPixels() {
        return verticalPixels;
    }

    public void setVerticalPixels(Interval<Integer> pixels) {
        verticalPixels = pixels;
    }

    public boolean isHorizontalGridlineVisible() {
        return horizontalGridlineVisible;
    }

    public void setHorizontalGridlineVisible(boolean visible) {
        horizontalGridlineVisible = visible;
    }

    public boolean isVerticalGridlineVisible() {
        return verticalGridlineVisible;
    }

    public void setVerticalGridlineVisible(boolean visible) {
        verticalGridlineVisible = visible;
    }

    public boolean isHorizontalScalingVisible() {
        return horizontalScalingVisible;
    }

    public void setHorizontalScalingVisible(boolean visible) {
        horizontalScalingVisible = visible;
    }

    public boolean isVerticalScalingVisible() {
        return verticalScalingVisible;
    }

    public void setVerticalScalingVisible(boolean visible) {
        verticalScalingVisible = visible;
    }

    public Color getGridlineColor() {
        return gridlineColor;
    }

    public void setGridlineColor(Color color) {
        gridlineColor = color;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Color color) {
        highlightColor = color;
    }

    public int getDomainDecimals() {
        return domainDecimals;
    }

    public int getRangeDecimals() {
        return rangeDecimals;
    }

    public void setDecimals(int domainDecimals, int rangeDecimals) {
        this.domainDecimals = domainDecimals;
        this.rangeDecimals = rangeDecimals;
    }

    /**
     * True if there is a plot area and a domain and range of positive width to draw.
     */
    public boolean isValid() {
        return domain != null && range != null
                && horizontalPixels.getMax() - horizontalPixels.getMin() > 0
                && verticalPixels.getMax() - verticalPixels.getMin() > 0
                && domain.getMax() > domain.getMin() && range.getMax() > range.getMin();
    }
}
