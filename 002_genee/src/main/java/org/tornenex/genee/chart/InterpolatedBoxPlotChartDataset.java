/*
 * Presents a box plot whose numeric statistics lie part way between the inherited source and dest
 * datasets, at the position given by the inherited fraction. Each numeric getter computes source +
 * fraction × (dest − source) for the same series and index. Item names and outlier lists are not
 * blended and come straight from dest. Both source and dest must be BoxPlotChartDataset instances,
 * because every method casts them and a cast fails with ClassCastException otherwise.
 */
package org.tornenex.genee.chart;

import java.util.List;

public class InterpolatedBoxPlotChartDataset extends DefaultXYInterpolatedChartDataset implements BoxPlotChartDataset
{
	/**
	 * A name cannot be interpolated, so the label is taken from dest alone.
	 */
	public String getItemName(int series, int index) {
		BoxPlotChartDataset boxPlotDataset = (BoxPlotChartDataset) dest;
		return boxPlotDataset.getItemName(series, index);
	}

	public float getLowerAdjacentValue(int series, int index) {
		// With source 2, dest 10 and fraction 0.25 this gives 2 + 0.25 × 8 = 4. A fraction of 0
		// yields the source value and 1 yields the dest value. The source getter is called twice
		// per evaluation. The same formula is repeated for every numeric statistic below.
		return ((BoxPlotChartDataset) source).getLowerAdjacentValue(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getLowerAdjacentValue(series, index) -
					((BoxPlotChartDataset) source).getLowerAdjacentValue(series, index));
	}

	/**
	 * Outliers are discrete points with nothing to blend, so the list is whatever dest returns for
	 * this series and index.
	 */
	public List<BoxAndWhiskerItem.Outlier> getLowerOutliers(int series, int index) {
		return ((BoxPlotChartDataset) dest).getLowerOutliers(series, index);
	}

	public float getMax(int series, int index) {
		return ((BoxPlotChartDataset) source).getMax(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getMax(series, index) -
					((BoxPlotChartDataset) source).getMax(series, index));
	}

	public float getMean(int series, int index) {
		return ((BoxPlotChartDataset) source).getMean(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getMean(series, index) -
					((BoxPlotChartDataset) source).getMean(series, index));
	}

	public float getMedian(int series, int index) {
		return ((BoxPlotChartDataset) source).getMedian(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getMedian(series, index) -
					((BoxPlotChartDataset) source).getMedian(series, index));
	}

	public float getMin(int series, int index) {
		return ((BoxPlotChartDataset) source).getMin(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getMin(series, index) -
					((BoxPlotChartDataset) source).getMin(series, index));
	}

	public float getQ1(int series, int index) {
		return ((BoxPlotChartDataset) source).getQ1(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getQ1(series, index) -
					((BoxPlotChartDataset) source).getQ1(series, index));
	}

	public float getQ3(int series, int index) {
		return ((BoxPlotChartDataset) source).getQ3(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getQ3(series, index) -
					((BoxPlotChartDataset) source).getQ3(series, index));
	}

	/**
	 * The spread is blended linearly like the location statistics, not recomputed from blended
	 * data.
	 */
	public float getStandardDeviation(int series, int index) {
		return ((BoxPlotChartDataset) source).getStandardDeviation(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getStandardDeviation(series, index) -
					((BoxPlotChartDataset) source).getStandardDeviation(series, index));
	}

	public float getUpperAdjacentValue(int series, int index) {
		return ((BoxPlotChartDataset) source).getUpperAdjacentValue(series, index) +
			fraction *
			(((BoxPlotChartDataset) dest).getUpperAdjacentValue(series, index) -
					((BoxPlotChartDataset) source).getUpperAdjacentValue(series, index));
	}

	public List<BoxAndWhiskerItem.Outlier> getUpperOutliers(int series, int index) {
		// Like the lower outliers, these are taken from dest unchanged.
		return ((BoxPlotChartDataset) dest).getUpperOutliers(series, index);
	}
}
