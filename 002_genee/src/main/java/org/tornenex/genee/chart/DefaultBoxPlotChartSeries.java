/*
 * Builds one box-plot series from a sequence of datasets, reducing each dataset to a
 * BoxAndWhiskerItem of summary statistics at the moment it is added. Items sit at X positions 0,
 * 1, 2 and so on, each spanning half a unit either side, and an item's Y start, centre and end are
 * its Q1, median and Q3. A running Y range over item minima and maxima is updated on each
 * addition.
 */
package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.FloatList;

/**
 * @see DefaultBoxPlotChartDataset
 */
public class DefaultBoxPlotChartSeries implements XYChartSeries
{
    private List<BoxAndWhiskerItem> dataItems;
    private String seriesName;
    private float yMax;
    private float yMin;

    public DefaultBoxPlotChartSeries(String seriesName, int nitems)
    {
        // Starts inverted so the first item sets both bounds; with no items yMin stays
        // Float.MAX_VALUE and yMax stays -Float.MAX_VALUE.
        this.yMax = -Float.MAX_VALUE;
        this.yMin = Float.MAX_VALUE;
        this.seriesName = seriesName;
        // nitems is only the list's initial capacity, not a limit on how many items can be added.
        this.dataItems = new ArrayList<>(nitems);
    }

    public void addItem(String name, Dataset values)
    {
        // Statistics are computed once here; later changes to the dataset are not reflected in the
        // item.
        BoxAndWhiskerItem item = createBoxAndWhiskerItem(values);
        item.setName(name);
        yMin = Math.min(yMin, item.getMin());
        yMax = Math.max(yMax, item.getMax());
        dataItems.add(item);
    }

    public BoxAndWhiskerItem getBoxAndWhiskerItem(int index)
    {
        return dataItems.get(index);
    }

    @Override
    public int getItemCount()
    {
        return dataItems.size();
    }

    public String getItemName(int index)
    {
        return dataItems.get(index).getName();
    }

    @Override
    public String getName()
    {
        return seriesName;
    }

    @Override
    public float getX(int index)
    {
        return (float)index;
    }

    @Override
    public float getXEnd(int index)
    {
        // Items are one unit apart and half a unit wide either side, so with 3 items item 1 spans
        // 0.5 to 1.5 and the series spans -0.5 to 2.5.
        return (float)index + 0.5f;
    }

    @Override
    public float getXMax()
    {
        // With no items this gives -0.5, equal to getXMin.
        return getItemCount() - 1 + 0.5f;
    }

    @Override
    public float getXMin()
    {
        return -0.5f;
    }

    @Override
    public float getXStart(int index)
    {
        return (float)index - 0.5f;
    }

    @Override
    public float getY(int index)
    {
        return dataItems.get(index).getMedian();
    }

    @Override
    public float getYEnd(int index)
    {
        return dataItems.get(index).getQ3();
    }

    @Override
    public float getYMax()
    {
        return yMax;
    }

    @Override
    public float getYMin()
    {
        return yMin;
    }

    @Override
    public float getYStart(int index)
    {
        return dataItems.get(index).getQ1();
    }

    /**
     * Uses the 1.5×IQR rule: with q1 = 2 and q3 = 6 the fences are 6 + 1.5×4 = 12 and 2 − 1.5×4 =
     * −4, so a value of 13 is an upper outlier and the largest value not above 12 becomes the
     * upper adjacent value.
     */
    private static BoxAndWhiskerItem createBoxAndWhiskerItem(Dataset dataset)
    {
        FloatList values = DatasetUtil.asFloatList(dataset);
        float mean = FloatListStatUtils.mean(values);
        float median = FloatListStatUtils.median(values);
        float q1 = FloatListStatUtils.percentile(values, 25);
        float q3 = FloatListStatUtils.percentile(values, 75);
        float w = 1.5f;
        float upperAdjacentValue = -Float.MAX_VALUE;
        float lowerAdjacentValue = Float.MAX_VALUE;
        List<BoxAndWhiskerItem.Outlier> upperOutliers = new ArrayList<>();
        List<BoxAndWhiskerItem.Outlier> lowerOutliers = new ArrayList<>();
        float upperOutlier = q3 + w * (q3 - q1);
        float lowerOutlier = q1 - w * (q3 - q1);
        // Scans the raw dataset rather than the flattened list so each outlier keeps its row and
        // column; NaN cells are skipped.
        int nrows = dataset.getRowCount();
        for (int i = 0; i < nrows; i++)
        {
            int ncols = dataset.getColumnCount();
            for (int j = 0; j < ncols; j++)
            {
                float value = dataset.getValue(i, j);
                if (!Float.isNaN(value))
                {
                    if (value <= upperOutlier)
                        upperAdjacentValue = Math.max(upperAdjacentValue, value);
                    if (value >= lowerOutlier)
                        lowerAdjacentValue = Math.min(lowerAdjacentValue, value);
                    if (value > upperOutlier)
                        upperOutliers.add(new BoxAndWhiskerItem.Outlier(i, j, value));
                    if (value < lowerOutlier)
                        lowerOutliers.add(new BoxAndWhiskerItem.Outlier(i, j, value));
                }
            }
        }
        // Min, max and standard deviation cover every value including outliers, so min and max can
        // lie beyond the whiskers.
        float min = FloatListStatUtils.min(values);
        float max = FloatListStatUtils.max(values);
        float standardDeviation = FloatListStatUtils.stdev(values);
        // Clamps the whiskers so they never end inside the box; when no non-NaN values were found,
        // the starting sentinels are replaced by q1 and q3.
        if (lowerAdjacentValue > q1)
            lowerAdjacentValue = q1;
        if (upperAdjacentValue < q3)
            upperAdjacentValue = q3;
        return new BoxAndWhiskerItem(mean, median, standardDeviation, q1, q3, min, max, lowerAdjacentValue, upperAdjacentValue, lowerOutliers, upperOutliers);
    }

}
