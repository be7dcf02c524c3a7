package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of series. The overall range spans all series unless it was set explicitly.
 */
public class DefaultXYChartDataset implements XYChartDataset
{
	private List<XYChartSeries> seriesList = new ArrayList<XYChartSeries>();
	private float xmin = Float.NaN;
	private float xmax = Float.NaN;
	private float ymin = Float.NaN;
	private float ymax = Float.NaN;

	public DefaultXYChartDataset(XYChartSeries... series)
	{
		seriesList.addAll(Arrays.asList(series));
	}

	public void addSeries(XYChartSeries series)
	{
		seriesList.add(series);
	}

	/**
	 * The largest x of the given series.
	 */
	public static float getXMax(List<? extends XYChartSeries> seriesList)
	{
		float max = -Float.MAX_VALUE;
		for (XYChartSeries series : seriesList)
		{
			max = Math.max(max, series.getXMax());
		}
		return max;
	}

	public static float getXMin(List<? extends XYChartSeries> seriesList)
	{
		float min = Float.MAX_VALUE;
		for (XYChartSeries series : seriesList)
		{
			min = Math.min(min, series.getXMin());
		}
		return min;
	}

	public static float getYMax(List<? extends XYChartSeries> seriesList)
	{
		float max = -Float.MAX_VALUE;
		for (XYChartSeries series : seriesList)
		{
			max = Math.max(max, series.getYMax());
		}
		return max;
	}

	public static float getYMin(List<? extends XYChartSeries> seriesList)
	{
		float min = Float.MAX_VALUE;
		for (XYChartSeries series : seriesList)
		{
			min = Math.min(min, series.getYMin());
		}
		return min;
	}

	public int getItemCount(int series)
	{
		return seriesList.get(series).getItemCount();
	}

	public int getSeriesCount()
	{
		return seriesList.size();
	}

	public String getSeriesName(int series)
	{
		return seriesList.get(series).getName();
	}

	public float getX(int series, int index)
	{
		return seriesList.get(series).getX(index);
	}

	public float getXEnd(int series, int index)
	{
		return seriesList.get(series).getXEnd(index);
	}

	public float getXMax()
	{
		return Float.isNaN(xmax) ? getXMax(seriesList) : xmax;
	}

	public float getXMax(int series)
	{
		return seriesList.get(series).getXMax();
	}

	public float getXMin()
	{
		return Float.isNaN(xmin) ? getXMin(seriesList) : xmin;
	}

	public float getXMin(int series)
	{
		return seriesList.get(series).getXMin();
	}

	public float getXStart(int series, int index)
	{
		return seriesList.get(series).getXStart(index);
	}

	public float getY(int series, int index)
	{
		return seriesList.get(series).getY(index);
	}

	public float getYEnd(int series, int index)
	{
		return seriesList.get(series).getYEnd(index);
	}

	public float getYMax()
	{
		return Float.isNaN(ymax) ? getYMax(seriesList) : ymax;
	}

	public float getYMax(int series)
	{
		return seriesList.get(series).getYMax();
	}

	public float getYMin()
	{
		return Float.isNaN(ymin) ? getYMin(seriesList) : ymin;
	}

	public float getYMin(int series)
	{
		return seriesList.get(series).getYMin();
	}

	public float getYStart(int series, int index)
	{
		return seriesList.get(series).getYStart(index);
	}

	public void setXMax(float xmax)
	{
		this.xmax = xmax;
	}

	public void setXMin(float xmin)
	{
		this.xmin = xmin;
	}

	public void setYMax(float ymax)
	{
		this.ymax = ymax;
	}

	public void setYMin(float ymin)
	{
		this.ymin = ymin;
	}
}
