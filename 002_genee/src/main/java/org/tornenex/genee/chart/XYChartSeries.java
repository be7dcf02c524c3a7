package org.tornenex.genee.chart;

/**
 * One named series of chart items. Each item has a point (x, y) and an extent from start to end
 * on each axis; the min and max give the series' range.
 */
public interface XYChartSeries
{
	float getX(int index);

	float getXMax();

	float getXMin();

	float getY(int index);

	float getYStart(int index);

	float getYEnd(int index);

	float getXStart(int index);

	float getXEnd(int index);

	float getYMax();

	float getYMin();

	int getItemCount();

	String getName();
}
