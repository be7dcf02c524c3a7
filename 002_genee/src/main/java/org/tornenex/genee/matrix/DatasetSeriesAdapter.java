package org.tornenex.genee.matrix;

/**
 * Shows one series of a dataset as its float values.
 */
public class DatasetSeriesAdapter extends DatasetAdapter {
    private int seriesIndex;

    public DatasetSeriesAdapter(Dataset dataset, int seriesIndex) {
        super(dataset);
        this.seriesIndex = seriesIndex;
    }

    public DatasetSeriesAdapter(Dataset dataset, String seriesName) {
        this(dataset, DatasetUtil.getSeriesIndex(dataset, seriesName));
    }

    public float getValue(int rowIndex, int columnIndex) {
        return dataset.getValue(rowIndex, columnIndex, seriesIndex);
    }
}
