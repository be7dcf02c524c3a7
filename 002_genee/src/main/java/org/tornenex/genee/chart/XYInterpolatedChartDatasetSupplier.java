package org.tornenex.genee.chart;

/**
 * A dataset that knows which kind of interpolated dataset can blend it into another.
 */
public interface XYInterpolatedChartDatasetSupplier {

    /**
     * @param dest the dataset to blend into; may be null when not yet known
     */
    XYInterpolatedChartDataset createXYInterpolatedChartDataset(XYChartDataset dest);
}
