package org.tornenex.genee.chart;

import java.util.List;
import java.util.Map;

/**
 * Produces the label/value rows shown as a tooltip for one item of a dataset.
 */
public interface ChartToolTipProvider {

    public List<Map.Entry> getToolTipText(XYChartDataset chartDataset,
                                          int seriesIndex, int itemIndex);

}
