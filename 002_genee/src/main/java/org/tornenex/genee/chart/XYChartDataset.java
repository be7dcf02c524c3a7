package org.tornenex.genee.chart;

/**
 * The series a chart draws, addressed by series index. The range without a series index spans all
 * series.
 */
public interface XYChartDataset
{
	int getItemCount(int series);

	int getSeriesCount();

	String getSeriesName(int series);

	float getX(int series, int index);

	float getXEnd(int series, int index);

	float getXMax();

	float getXMax(int series);

	float getXMin();

	float getXMin(int series);

	float getXStart(int series, int index);

	float getY(int series, int index);

	float getYEnd(int series, int index);

	float getYMax();

	float getYMax(int series);

	float getYMin();

	float getYMin(int series);

	float getYStart(int series, int index);
}
