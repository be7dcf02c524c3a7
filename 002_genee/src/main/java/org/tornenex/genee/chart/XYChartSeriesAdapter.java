/*
 * Forwards every XYChartSeries call unchanged to a wrapped series. A subclass can override single
 * methods and inherit the forwarding for the rest.
 */
package org.tornenex.genee.chart;

public class XYChartSeriesAdapter implements XYChartSeries
{
	/**
	 * Every read goes to this series, so it must be non-null for any method to work.
	 */
	private XYChartSeries delegate;

	public XYChartSeriesAdapter(XYChartSeries delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public float getX(int index)
	{
		return delegate.getX(index);
	}

	@Override
	public float getXMax()
	{
		return delegate.getXMax();
	}

	@Override
	public float getXMin()
	{
		return delegate.getXMin();
	}

	@Override
	public float getY(int index)
	{
		return delegate.getY(index);
	}

	@Override
	public float getYStart(int index)
	{
		return delegate.getYStart(index);
	}

	@Override
	public float getYEnd(int index)
	{
		return delegate.getYEnd(index);
	}

	@Override
	public float getXStart(int index)
	{
		return delegate.getXStart(index);
	}

	@Override
	public float getXEnd(int index)
	{
		return delegate.getXEnd(index);
	}

	@Override
	public float getYMax()
	{
		return delegate.getYMax();
	}

	@Override
	public float getYMin()
	{
		return delegate.getYMin();
	}

	@Override
	public int getItemCount()
	{
		return delegate.getItemCount();
	}

	@Override
	public String getName()
	{
		return delegate.getName();
	}
}
