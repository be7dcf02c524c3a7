package org.tornenex.genee.heatmap;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.chart.XYChartDataset;

/**
 * The chart datasets drawn together for one picture, such as a frame of a movie, with the text
 * that names the picture.
 */
public class XYChartDatasetCollection {

    private final List<XYChartDataset> chartDatasets = new ArrayList<XYChartDataset>();

    private String text;

    public void add(XYChartDataset chartDataset) {
        chartDatasets.add(chartDataset);
    }

    public XYChartDataset getChartDataset(int index) {
        return chartDatasets.get(index);
    }

    /**
     * Replaces the dataset at the index, e.g. by a dataset that blends it with another.
     */
    public void setChartDataset(int index, XYChartDataset chartDataset) {
        chartDatasets.set(index, chartDataset);
    }

    public int size() {
        return chartDatasets.size();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
