package org.tornenex.genee.chart;

/**
 * A series of histogram bins: item i spans x from getXStart(i) to getXEnd(i) and its y is the
 * bin's count (or share).
 */
public interface HistogramChartSeries extends XYChartSeries
{
	float getBinSize();
}
