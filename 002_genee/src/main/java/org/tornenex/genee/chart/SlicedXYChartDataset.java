package org.tornenex.genee.chart;

/**
 * The items from start to start + length - 1 of every series of a dataset (clipped to the
 * series), e.g. the part of a chart that is scrolled into view. The ranges stay those of the whole
 * dataset, so the scale does not change while scrolling.
 */
public class SlicedXYChartDataset implements XYChartDataset {

    private final XYChartDataset dataset;

    private final int start;

    private final int length;

    public SlicedXYChartDataset(XYChartDataset dataset, int start, int length) {
        this.dataset = dataset;
        this.start = Math.max(0, start);
        this.length = length;
    }

    @Override
    public int getItemCount(int series) {
        return Math.max(0, Math.min(length, dataset.getItemCount(series) - start));
    }

    @Override
    public int getSeriesCount() {
        return dataset.getSeriesCount();
    }

    @Override
    public String getSeriesName(int series) {
        return dataset.getSeriesName(series);
    }

    @Override
    public float getX(int series, int index) {
        return dataset.getX(series, start + index);
    }

    @Override
    public float getXEnd(int series, int index) {
        return dataset.getXEnd(series, start + index);
    }

    @Override
    public float getXStart(int series, int index) {
        return dataset.getXStart(series, start + index);
    }

    @Override
    public float getY(int series, int index) {
        return dataset.getY(series, start + index);
    }

    @Override
    public float getYEnd(int series, int index) {
        return dataset.getYEnd(series, start + index);
    }

    @Override
    public float getYStart(int series, int index) {
        return dataset.getYStart(series, start + index);
    }

    @Override
    public float getXMax() {
        return dataset.getXMax();
    }

    @Override
    public float getXMax(int series) {
        return dataset.getXMax(series);
    }

    @Override
    public float getXMin() {
        return dataset.getXMin();
    }

    @Override
    public float getXMin(int series) {
        return dataset.getXMin(series);
    }

    @Override
    public float getYMax() {
        return dataset.getYMax();
    }

    @Override
    public float getYMax(int series) {
        return dataset.getYMax(series);
    }

    @Override
    public float getYMin() {
        return dataset.getYMin();
    }

    @Override
    public float getYMin(int series) {
        return dataset.getYMin(series);
    }
}
