/*
 * Shows a chosen subset or reordering of another dataset's series. View series i maps to
 * underlying series seriesIndices[i], and each per-series call is forwarded with that index. Item
 * indices pass through unchanged.
 */
package org.tornenex.genee.chart;

public class XYChartDatasetSeriesView implements XYChartDataset
{
	private XYChartDataset dataset;
	private int[] seriesIndices;

	public XYChartDatasetSeriesView(XYChartDataset dataset, int[] seriesIndices)
	{
		// The array is stored as given, so later changes to it change the view.
		this.seriesIndices = seriesIndices;
		this.dataset = dataset;
	}

	@Override
	public int getItemCount(int series)
	{
		return dataset.getItemCount(seriesIndices[series]);
	}

	@Override
	public int getSeriesCount()
	{
		// A null array yields zero series. The other methods index the array directly, so they
		// need it non-null and a series index between 0 and length − 1.
		return seriesIndices != null ? seriesIndices.length : 0;
	}

	@Override
	public String getSeriesName(int series)
	{
		return dataset.getSeriesName(seriesIndices[series]);
	}

	@Override
	public float getX(int series, int index)
	{
		return dataset.getX(seriesIndices[series], index);
	}

	@Override
	public float getXEnd(int series, int index)
	{
		return dataset.getXEnd(seriesIndices[series], index);
	}

	@Override
	public float getXMax()
	{
		// The overall bounds come from the whole underlying dataset, so a series left out of the
		// view can still widen the range.
		return dataset.getXMax();
	}

	@Override
	public float getXMax(int series)
	{
		return dataset.getXMax(seriesIndices[series]);
	}

	@Override
	public float getXMin()
	{
		return dataset.getXMin();
	}

	@Override
	public float getXMin(int series)
	{
		return dataset.getXMin(seriesIndices[series]);
	}

	@Override
	public float getXStart(int series, int index)
	{
		return dataset.getXStart(seriesIndices[series], index);
	}

	@Override
	public float getY(int series, int index)
	{
		return dataset.getY(seriesIndices[series], index);
	}

	@Override
	public float getYEnd(int series, int index)
	{
		return dataset.getYEnd(seriesIndices[series], index);
	}

	@Override
	public float getYMax()
	{
		return dataset.getYMax();
	}

	@Override
	public float getYMax(int series)
	{
		return dataset.getYMax(seriesIndices[series]);
	}

	@Override
	public float getYMin()
	{
		return dataset.getYMin();
	}

	@Override
	public float getYMin(int series)
	{
		return dataset.getYMin(seriesIndices[series]);
	}

	@Override
	public float getYStart(int series, int index)
	{
		return dataset.getYStart(seriesIndices[series], index);
	}
}
