/*
 * Extends the XY dataset with box-plot statistics for each item, addressed by series and item
 * index. The box-plot renderer and tooltip provider cast a generic XYChartDataset to this type and
 * read each statistic through these accessors.
 */
package org.tornenex.genee.chart;

import java.util.List;

public interface BoxPlotChartDataset extends XYChartDataset {

    String getItemName(int seriesIdx, int itemIdx);

    float getLowerAdjacentValue(int seriesIdx, int itemIdx);

    List<BoxAndWhiskerItem.Outlier> getLowerOutliers(int seriesIdx, int itemIdx);

    float getMax(int seriesIdx, int itemIdx);

    float getMean(int seriesIdx, int itemIdx);

    float getMedian(int seriesIdx, int itemIdx);

    float getMin(int seriesIdx, int itemIdx);

    float getQ1(int seriesIdx, int itemIdx);

    float getQ3(int seriesIdx, int itemIdx);

    float getStandardDeviation(int seriesIdx, int itemIdx);

    float getUpperAdjacentValue(int seriesIdx, int itemIdx);

    List<BoxAndWhiskerItem.Outlier> getUpperOutliers(int seriesIdx, int itemIdx);
}
