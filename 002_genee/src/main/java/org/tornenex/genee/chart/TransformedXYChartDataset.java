/*
 * Wraps an XYChartDataset and passes each x-type value through xFunction and each y-type value
 * through yFunction, computing the result on every call instead of storing it. A null function
 * leaves its axis unchanged. Item counts, series counts and names pass straight through. Bounds
 * are mapped value by value, not recomputed. With a decreasing function such as x → −x, a min of 1
 * and a max of 5 come back as −1 and −5, so the two swap roles.
 */
package org.tornenex.genee.chart;

import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;

public class TransformedXYChartDataset implements XYChartDataset
{
	private XYChartDataset chartDataset;
	/**
	 * Either function may be null, which means the identity for that axis.
	 */
	private UnivariateFloatFunction xFunction, yFunction;

	public TransformedXYChartDataset(XYChartDataset dataset, UnivariateFloatFunction x, UnivariateFloatFunction y)
	{
		this.chartDataset = dataset;
		this.xFunction = x;
		this.yFunction = y;
	}

	@Override
	public int getItemCount(int seriesIndex)
	{
		return chartDataset.getItemCount(seriesIndex);
	}

	@Override
	public float getX(int seriesIndex, int index)
	{
		// With a function such as x → log10(x), an underlying x of 100 would be reported as 2.
		return xFunction != null ? xFunction.evaluate(chartDataset.getX(seriesIndex, index)) : chartDataset.getX(seriesIndex, index);
	}

	@Override
	public float getY(int seriesIndex, int index)
	{
		return yFunction != null ? yFunction.evaluate(chartDataset.getY(seriesIndex, index)) : chartDataset.getY(seriesIndex, index);
	}

	@Override
	public float getYStart(int seriesIndex, int index)
	{
		// Interval ends go through the same yFunction as getY, so an error bar stays consistent
		// with its point after the transform.
		return yFunction != null ? yFunction.evaluate(chartDataset.getYStart(seriesIndex, index)) : chartDataset.getYStart(seriesIndex, index);
	}

	@Override
	public float getYEnd(int seriesIndex, int index)
	{
		return yFunction != null ? yFunction.evaluate(chartDataset.getYEnd(seriesIndex, index)) : chartDataset.getYEnd(seriesIndex, index);
	}

	@Override
	public float getXStart(int seriesIndex, int index)
	{
		return xFunction != null ? xFunction.evaluate(chartDataset.getXStart(seriesIndex, index)) : chartDataset.getXStart(seriesIndex, index);
	}

	@Override
	public float getXEnd(int seriesIndex, int index)
	{
		return xFunction != null ? xFunction.evaluate(chartDataset.getXEnd(seriesIndex, index)) : chartDataset.getXEnd(seriesIndex, index);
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
	public float getXMax()
	{
		// The wrapped dataset's overall bound is transformed. The transformed points are not
		// searched again, so this is exact only for functions that keep order.
		return this.xFunction != null ? xFunction.evaluate(chartDataset.getXMax()) : chartDataset.getXMax();
	}

	@Override
	public float getXMin()
	{
		return this.xFunction != null ? xFunction.evaluate(chartDataset.getXMin()) : chartDataset.getXMin();
	}

	@Override
	public float getYMax()
	{
		return this.yFunction != null ? this.yFunction.evaluate(chartDataset.getYMax()) : chartDataset.getYMax();
	}

	@Override
	public float getYMin()
	{
		return this.yFunction != null ? this.yFunction.evaluate(chartDataset.getYMin()) : chartDataset.getYMin();
	}

	@Override
	public float getXMax(int series)
	{
		// Per-series bounds follow the same rule as the overall ones.
		return this.xFunction != null ? this.xFunction.evaluate(chartDataset.getXMax(series)) : chartDataset.getXMax(series);
	}

	@Override
	public float getXMin(int series)
	{
		return this.xFunction != null ? this.xFunction.evaluate(chartDataset.getXMin(series)) : chartDataset.getXMin(series);
	}

	@Override
	public float getYMax(int series)
	{
		return this.yFunction != null ? this.yFunction.evaluate(chartDataset.getYMax(series)) : chartDataset.getYMax(series);
	}

	@Override
	public float getYMin(int series)
	{
		return this.yFunction != null ? this.yFunction.evaluate(chartDataset.getYMin(series)) : chartDataset.getYMin(series);
	}
}
