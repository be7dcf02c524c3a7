/*
 * Builds a tooltip holding one "Name" entry with the series name. The item index is not used, so
 * every item of a series shows the same tip.
 */
package org.tornenex.genee.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.gui.parameters.BasicMapEntry;

public class SeriesNameToolTipProvider implements ChartToolTipProvider
{
	public SeriesNameToolTipProvider()
	{
	}

	public List<Map.Entry> getToolTipText(XYChartDataset chartDataset, int seriesIndex, int itemIndex)
	{
		List<Map.Entry> tip = new ArrayList<Map.Entry>();
		tip.add(new BasicMapEntry("Name", chartDataset.getSeriesName(seriesIndex)));
		return tip;
	}
}
