package org.tornenex.genee.chart;

/**
 * A dataset part way between a source and a destination dataset of the same shape, e.g. a frame
 * of an animation between two charts: fraction 0 shows the source, 1 the destination.
 */
public interface XYInterpolatedChartDataset extends XYChartDataset {

    void setSource(XYChartDataset source);

    void setDestination(XYChartDataset destination);

    /**
     * The dataset shown at fraction 1, or null before one is set.
     */
    XYChartDataset getDestination();

    void setFraction(float fraction);
}
