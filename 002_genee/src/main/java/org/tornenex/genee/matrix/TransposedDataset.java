package org.tornenex.genee.matrix;

/**
 * Shows the wrapped dataset with rows and columns swapped, metadata included.
 */
public class TransposedDataset extends DatasetAdapter {
    public TransposedDataset(Dataset dataset) {
        super(dataset);
    }

    public int getColumnCount() {
        return dataset.getRowCount();
    }

    public MetadataModel getColumnMetadata() {
        return dataset.getRowMetadata();
    }

    public Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getObjectValue(columnIndex, rowIndex, seriesIndex);
    }

    public int getRowCount() {
        return dataset.getColumnCount();
    }

    public MetadataModel getRowMetadata() {
        return dataset.getColumnMetadata();
    }

    public float getValue(int rowIndex, int columnIndex) {
        return dataset.getValue(columnIndex, rowIndex);
    }

    public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getValue(columnIndex, rowIndex, seriesIndex);
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        dataset.setValue(columnIndex, rowIndex, value);
    }
}
