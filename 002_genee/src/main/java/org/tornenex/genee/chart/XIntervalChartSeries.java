/*
 * A series whose items each span an x interval. xstartList holds each item's start, while the
 * inherited xpoints list holds its end. Both stay index-aligned with ypoints.
 */
package org.tornenex.genee.chart;

import gnu.trove.list.array.TFloatArrayList;

public class XIntervalChartSeries extends DefaultXYChartSeries
{
	private TFloatArrayList xstartList;

	public XIntervalChartSeries(String seriesName, int size)
	{
		super(seriesName, size);
		xstartList = new TFloatArrayList(size);
	}

	@Override
	public void add(float x, float y)
	{
		// A plain point becomes a zero-width interval whose start equals x. This keeps xstartList
		// the same length as the other lists.
		super.add(x, y);
		xstartList.add(x);
	}

	public void add(float xstart, float xend, float y)
	{
		if (!Float.isNaN(y)) ymax = Math.max(ymax, y);
		if (!Float.isNaN(y)) ymin = Math.min(ymin, y);
		// NaN ends are ignored. Both ends feed the x bounds, so the range covers the whole
		// interval.
		if (!Float.isNaN(xstart)) xmax = Math.max(xmax, xstart);
		if (!Float.isNaN(xstart)) xmin = Math.min(xmin, xstart);
		if (!Float.isNaN(xend)) xmax = Math.max(xmax, xend);
		if (!Float.isNaN(xend)) xmin = Math.min(xmin, xend);
		xstartList.add(xstart);
		xpoints.add(xend);
		ypoints.add(y);

	}

	public float getXStart(int index)
	{
		return xstartList.getQuick(index);
	}
}
