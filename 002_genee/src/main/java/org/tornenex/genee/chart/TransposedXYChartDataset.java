/*
 * Swaps the axes of a wrapped XYChartDataset. Each x getter returns the matching y value and each
 * y getter the matching x value, including interval starts and ends and the overall and per-series
 * bounds. Series count, item counts and names pass through unchanged. The wrapped dataset is still
 * reachable through getOriginalChartDataset.
 */
package org.tornenex.genee.chart;

public class TransposedXYChartDataset implements XYChartDataset
{
	private XYChartDataset chartDataset;

	public TransposedXYChartDataset(XYChartDataset chartDataset)
	{
		this.chartDataset =chartDataset;
	}

	@Override
	public int getItemCount(int series)
	{
		return chartDataset.getItemCount(series);
	}

	@Override
	public int getSeriesCount()
	{
		return chartDataset.getSeriesCount();
	}

	@Override
	public String getSeriesName(int series)
	{
		return chartDataset.getSeriesName(series);
	}

	@Override
	public float getX(int series, int index)
	{
		// A point (3, 7) in the wrapped dataset is seen here as (7, 3).
		return chartDataset.getY(series, index);
	}

	@Override
	public float getXMax()
	{
		return chartDataset.getYMax();
	}

	@Override
	public float getXMin()
	{
		return chartDataset.getYMin();
	}

	@Override
	public float getY(int series, int index)
	{
		return chartDataset.getX(series, index);
	}

	@Override
	public float getYStart(int series, int index)
	{
		return chartDataset.getXStart(series, index);
	}

	@Override
	public float getYEnd(int series, int index)
	{
		return chartDataset.getXEnd(series, index);
	}

	@Override
	public float getYMax()
	{
		return chartDataset.getXMax();
	}

	@Override
	public float getYMin()
	{
		return chartDataset.getXMin();
	}

	@Override
	public float getXStart(int series, int index)
	{
		return chartDataset.getYStart(series, index);
	}

	@Override
	public float getXEnd(int series, int index)
	{
		return chartDataset.getYEnd(series, index);
	}

	/**
	 * Returns the wrapped, untransposed dataset, so callers can read values in their first
	 * orientation.
	 */
	public XYChartDataset getOriginalChartDataset()
	{
		return this.chartDataset;
	}

	@Override
	public float getXMax(int series)
	{
		return chartDataset.getYMax(series);
	}

	@Override
	public float getXMin(int series)
	{
		return chartDataset.getYMin(series);
	}

	@Override
	public float getYMax(int series)
	{
		return chartDataset.getXMax(series);
	}

	@Override
	public float getYMin(int series)
	{
		return chartDataset.getXMin(series);
	}
}
