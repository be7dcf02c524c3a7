/*
 * A series with a symmetric y error for each point. yErrors stays index-aligned with the inherited
 * point lists. getYStart and getYEnd return y minus and plus that error.
 */
package org.tornenex.genee.chart;

import gnu.trove.list.array.TFloatArrayList;

public class YIntervalXYChartSeries extends DefaultXYChartSeries
{
	protected TFloatArrayList yErrors;

	public YIntervalXYChartSeries(String seriesName, int size)
	{
		super(seriesName, size);
		this.yErrors=new TFloatArrayList(size);
	}

	@Override
	public void add(float x, float y)
	{
		super.add(x, y);
		// A point without an error gets 0, which keeps the indices aligned; its start and end both
		// equal y.
		yErrors.add(0);
	}

	public void add(float x, float y, float yError)
	{
		// The y bounds use the ends of the bar. For example, y 5 with error 2 widens the range to
		// cover 3 through 7.
		float upper=y+yError;
		float lower=y-yError;

		if (!Float.isNaN(upper)) ymax=Math.max(ymax,upper);
		if (!Float.isNaN(lower)) ymin=Math.min(ymin,lower);

		if (!Float.isNaN(x)) xmax=Math.max(xmax, x);
		if (!Float.isNaN(x)) xmin=Math.min(xmin, x);

		xpoints.add(x);
		ypoints.add(y);
		yErrors.add(yError);
	}

	public float getYEnd(int index)
	{
		float y = getY(index);
		return y + yErrors.getQuick(index);
	}

	public float getYStart(int index)
	{
		float y = getY(index);
		return y - yErrors.getQuick(index);
	}
}
