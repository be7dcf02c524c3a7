/*
 * Wraps an XY dataset so that x becomes the item index while y values and names pass through
 * unchanged. This lays items out at 0, 1, 2, … whatever x values the wrapped dataset holds. Only
 * the x range is recomputed from item counts; the y range still comes from the wrapped dataset.
 */
package org.tornenex.genee.chart;

public class CategoricalDatasetView implements XYChartDataset {

    private XYChartDataset dataset;

    public CategoricalDatasetView(XYChartDataset dataset) {
        this.dataset = dataset;
    }

    @Override
    public int getItemCount(int series) {
        return dataset.getItemCount(series);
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
        // Start, end and value of x are all the item index, so each item has zero width on the x
        // axis.
        return index;
    }

    @Override
    public float getXEnd(int series, int index) {
        return index;
    }

    @Override
    public float getXMax() {
        // Example: series with 5 and 3 items give max(4, 2) = 4. With no series, or with only
        // empty series, the starting value of 0 is returned.
        int max = 0;

        int size = dataset.getSeriesCount();

        for (int i = 0; i < size; i++) {
            max = Math.max(max, dataset.getItemCount(i) - 1);
        }

        return max;
    }

    @Override
    public float getXMin() {
        return 0;
    }

    @Override
    public float getXStart(int series, int index) {
        return index;
    }

    @Override
    public float getY(int series, int index) {
        return dataset.getY(series, index);
    }

    @Override
    public float getYEnd(int series, int index) {
        return dataset.getYEnd(series, index);
    }

    @Override
    public float getYMax() {
        return dataset.getYMax();
    }

    @Override
    public float getYMin() {
        return dataset.getYMin();
    }

    @Override
    public float getYStart(int series, int index) {
        return dataset.getYStart(series, index);
    }

    /**
     * Like getXMax(), this uses item indices instead of delegating to the wrapped dataset.
     */
    public float getXMax(int seriesIdx) {
        // A series with 0 items gives max(0, -1) = 0, so the range never goes negative.
        return Math.max(0, this.dataset.getItemCount(seriesIdx) - 1);
    }

    public float getXMin(int seriesIdx) {
        return 0;
    }

    public float getYMax(int seriesIdx) {
        return this.dataset.getYMax(seriesIdx);
    }

    public float getYMin(int seriesIdx) {
        return this.dataset.getYMin(seriesIdx);
    }
}
