/*
 * Builds the tooltip rows for one box-plot item as label/value pairs. The rows run from the upper
 * adjacent value down to the lower one, then min and max, then the combined outlier count. Numbers
 * are formatted with Formatter.
 */
package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.io.util.Formatter;

public class BoxPlotToolTipProvider implements ChartToolTipProvider {

    @Override
    public List<Map.Entry> getToolTipText(XYChartDataset chartDataset, int seriesIndex,
                                          int itemIndex) {
        // The cast fails with a ClassCastException unless the dataset implements the box-plot
        // interface.
        BoxPlotChartDataset dataset = ((BoxPlotChartDataset) chartDataset);
        List<Map.Entry> tips = new ArrayList<>();

        tips.add(new BasicMapEntry("UAV",
                Formatter.format(dataset.getUpperAdjacentValue(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Q3",
                Formatter.format(dataset.getQ3(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Median",
                Formatter.format(dataset.getMedian(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Mean",
                Formatter.format(dataset.getMean(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Q1",
                Formatter.format(dataset.getQ1(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("LAV",
                Formatter.format(dataset.getLowerAdjacentValue(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Min",
                Formatter.format(dataset.getMin(seriesIndex, itemIndex))));
        tips.add(new BasicMapEntry("Max",
                Formatter.format(dataset.getMax(seriesIndex, itemIndex))));
        // The count is the sum of the upper and lower outlier list sizes, so both lists must be
        // non-null.
        int noutliers = dataset.getUpperOutliers(seriesIndex, itemIndex).size() +
                dataset.getLowerOutliers(seriesIndex, itemIndex).size();
        tips.add(new BasicMapEntry("# of outliers", "" + noutliers));

        return tips;
    }
}
