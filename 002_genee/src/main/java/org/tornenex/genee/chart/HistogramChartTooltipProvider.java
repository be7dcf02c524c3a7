/*
 * Builds the two-entry tooltip for a histogram bar: the bin's start-to-end x range, and its y
 * value truncated to an int and shown as the occurrence count.
 */
package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.io.util.Formatter;

public class HistogramChartTooltipProvider implements ChartToolTipProvider {
  public List<Map.Entry> getToolTipText(XYChartDataset chartDataset, int seriesIndex, int itemIndex) {
    List<Map.Entry> tip = new ArrayList<Map.Entry>();
    tip.add(new BasicMapEntry("Bin Range",
      Formatter.format(chartDataset.getXStart(seriesIndex, itemIndex)) + " to " +
      Formatter.format(chartDataset.getXEnd(seriesIndex, itemIndex))));
    tip.add(new BasicMapEntry("Occurences", "" + (int) chartDataset.getY(seriesIndex, itemIndex)));
    return tip;
  }
}
