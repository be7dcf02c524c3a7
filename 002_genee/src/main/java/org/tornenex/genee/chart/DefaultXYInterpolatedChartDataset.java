package org.tornenex.genee.chart;

/**
 * Blends each coordinate linearly, source + fraction * (dest - source); the series, their names
 * and item counts are those of the destination.
 */
public class DefaultXYInterpolatedChartDataset implements XYInterpolatedChartDataset {

    protected XYChartDataset source;

    protected XYChartDataset dest;

    protected float fraction;

    @Override
    public void setSource(XYChartDataset source) {
        this.source = source;
    }

    @Override
    public void setDestination(XYChartDataset destination) {
        this.dest = destination;
    }

    @Override
    public XYChartDataset getDestination() {
        return dest;
    }

    @Override
    public void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public float getFraction() {
        return fraction;
    }

    protected float blend(float from, float to) {
        return from + fraction * (to - from);
    }

    @Override
    public int getItemCount(int series) {
        return dest.getItemCount(series);
    }

    @Override
    public int getSeriesCount() {
        return dest.getSeriesCount();
    }

    @Override
    public String getSeriesName(int series) {
        return dest.getSeriesName(series);
    }

    @Override
    public float getX(int series, int index) {
        return blend(source.getX(series, index), dest.getX(series, index));
    }

    @Override
    public float getXEnd(int series, int index) {
        return blend(source.getXEnd(series, index), dest.getXEnd(series, index));
    }

    @Override
    public float getXStart(int series, int index) {
        return blend(source.getXStart(series, index), dest.getXStart(series, index));
    }

    @Override
    public float getY(int series, int index) {
        return blend(source.getY(series, index), dest.getY(series, index));
    }

    @Override
    public float getYEnd(int series, int index) {
        return blend(source.getYEnd(series, index), dest.getYEnd(series, index));
    }

    @Override
    public float getYStart(int series, int index) {
        return blend(source.getYStart(series, index), dest.getYStart(series, index));
    }

    @Override
    public float getXMax() {
        return blend(source.getXMax(), dest.getXMax());
    }

    @Override
    public float getXMax(int series) {
        return blend(source.getXMax(series), dest.getXMax(series));
    }

    @Override
    public float getXMin() {
        return blend(source.getXMin(), dest.getXMin());
    }

    @Override
    public float getXMin(int series) {
        return blend(source.getXMin(series), dest.getXMin(series));
    }

    @Override
    public float getYMax() {
        return blend(source.getYMax(), dest.getYMax());
    }

    @Override
    public float getYMax(int series) {
        return blend(source.getYMax(series), dest.getYMax(series));
    }

    @Override
    public float getYMin() {
        return blend(source.getYMin(), dest.getYMin());
    }

    @Override
    public float getYMin(int series) {
        return blend(source.getYMin(series), dest.getYMin(series));
    }
}
