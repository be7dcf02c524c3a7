/*
 * Holds an ordered list of box-plot series and answers box-plot and XY chart queries by indexing
 * into it: the series argument picks a list entry and the index argument picks an item within that
 * series. Box statistics come from each item's BoxAndWhiskerItem, while positions and per-series
 * extents come from the series itself; whole-dataset extents are delegated to static helpers on
 * DefaultXYChartDataset. It also supplies an interpolated dataset, choosing the box-plot variant
 * only when the destination is itself a box-plot dataset.
 */
package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of the {@link BoxPlotChartDataset} interface
 */
public class DefaultBoxPlotChartDataset implements BoxPlotChartDataset, XYInterpolatedChartDatasetSupplier
{
    /**
     * A series' index in every query is its position in this list, in the order it was added.
     */
    private List<DefaultBoxPlotChartSeries> seriesList;

    public DefaultBoxPlotChartDataset()
    {
        seriesList = new ArrayList<>();
    }

    public void addSeries(DefaultBoxPlotChartSeries series)
    {
        // No null or duplicate check; adding the same series twice makes it appear at two indexes.
        seriesList.add(series);
    }

    @Override
    public XYInterpolatedChartDataset createXYInterpolatedChartDataset(XYChartDataset dest)
    {
        // An InterpolatedBoxPlotChartDataset is chosen only when dest is a BoxPlotChartDataset;
        // any other destination gets the generic XY interpolation.
        return dest instanceof BoxPlotChartDataset ? new InterpolatedBoxPlotChartDataset() : new DefaultXYInterpolatedChartDataset();
    }

    @Override
    public int getItemCount(int series)
    {
        // An out-of-range series index throws IndexOutOfBoundsException from List.get, as in every
        // accessor here.
        return seriesList.get(series).getItemCount();
    }

    /**
     * The item index is ignored; this returns the item count of the whole series, the same as the
     * one-argument overload.
     */
    public int getItemCount(int series, int index)
    {
        return seriesList.get(series).getItemCount();
    }

    @Override
    public String getItemName(int series, int index)
    {
        return seriesList.get(series).getItemName(index);
    }

    @Override
    public float getLowerAdjacentValue(int series, int index)
    {
        // Each statistic getter fetches the series, then the item's BoxAndWhiskerItem, and returns
        // its precomputed value without recomputing anything.
        return seriesList.get(series).getBoxAndWhiskerItem(index).getLowerAdjacentValue();
    }

    @Override
    public List<BoxAndWhiskerItem.Outlier> getLowerOutliers(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getLowerOutliers();
    }

    @Override
    public float getMax(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getMax();
    }

    @Override
    public float getMean(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getMean();
    }

    @Override
    public float getMedian(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getMedian();
    }

    @Override
    public float getMin(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getMin();
    }

    /**
     * The index is ignored; this returns the series name, the same as getSeriesName.
     */
    public String getName(int series, int index)
    {
        return seriesList.get(series).getName();
    }

    @Override
    public float getQ1(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getQ1();
    }

    @Override
    public float getQ3(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getQ3();
    }

    public DefaultBoxPlotChartSeries getSeries(int series)
    {
        return seriesList.get(series);
    }

    @Override
    public int getSeriesCount()
    {
        return seriesList.size();
    }

    @Override
    public String getSeriesName(int series)
    {
        return seriesList.get(series).getName();
    }

    @Override
    public float getStandardDeviation(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getStandardDeviation();
    }

    @Override
    public float getUpperAdjacentValue(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getUpperAdjacentValue();
    }

    @Override
    public List<BoxAndWhiskerItem.Outlier> getUpperOutliers(int series, int index)
    {
        return seriesList.get(series).getBoxAndWhiskerItem(index).getUpperOutliers();
    }

    @Override
    public float getX(int series, int index)
    {
        return seriesList.get(series).getX(index);
    }

    @Override
    public float getXEnd(int series, int index)
    {
        return seriesList.get(series).getXEnd(index);
    }

    @Override
    public float getXMax()
    {
        // The overall X extent is computed across all series by the shared static helper rather
        // than stored here, so it reflects series added at any time.
        return DefaultXYChartDataset.getXMax(seriesList);
    }

    @Override
    public float getXMax(int series)
    {
        return seriesList.get(series).getXMax();
    }

    @Override
    public float getXMin()
    {
        return DefaultXYChartDataset.getXMin(seriesList);
    }

    @Override
    public float getXMin(int series)
    {
        return seriesList.get(series).getXMin();
    }

    @Override
    public float getXStart(int series, int index)
    {
        return seriesList.get(series).getXStart(index);
    }

    @Override
    public float getY(int series, int index)
    {
        // The Y position of an item is whatever its series reports, which for
        // DefaultBoxPlotChartSeries is the median.
        return seriesList.get(series).getY(index);
    }

    @Override
    public float getYEnd(int series, int index)
    {
        return seriesList.get(series).getYEnd(index);
    }

    @Override
    public float getYMax()
    {
        return DefaultXYChartDataset.getYMax(seriesList);
    }

    @Override
    public float getYMax(int series)
    {
        return seriesList.get(series).getYMax();
    }

    @Override
    public float getYMin()
    {
        return DefaultXYChartDataset.getYMin(seriesList);
    }

    @Override
    public float getYMin(int series)
    {
        return seriesList.get(series).getYMin();
    }

    @Override
    public float getYStart(int series, int index)
    {
        return seriesList.get(series).getYStart(index);
    }
}
