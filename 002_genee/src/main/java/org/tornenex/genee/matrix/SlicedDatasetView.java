package org.tornenex.genee.matrix;

/**
 * Shows the rows and columns of the wrapped dataset at the given indices, in that order. A null
 * index array keeps every row or column.
 */
public class SlicedDatasetView extends DatasetAdapter {
    private int[] rowIndices;
    private int[] columnIndices;
    private MetadataModel rowMetadata;
    private MetadataModel columnMetadata;

    public SlicedDatasetView(Dataset dataset, int[] rowIndices, int[] columnIndices) {
        super(dataset);
        this.rowIndices = rowIndices;
        this.columnIndices = columnIndices;
        this.rowMetadata = rowIndices == null ? null : new MetadataModelItemView(dataset.getRowMetadata(), rowIndices);
        this.columnMetadata = columnIndices == null ? null : new MetadataModelItemView(dataset.getColumnMetadata(), columnIndices);
    }

    public int getColumnCount() {
        return columnIndices == null ? dataset.getColumnCount() : columnIndices.length;
    }

    public MetadataModel getColumnMetadata() {
        return columnMetadata == null ? dataset.getColumnMetadata() : columnMetadata;
    }

    public int[] getColumnIndices() {
        return columnIndices;
    }

    public Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getObjectValue(row(rowIndex), column(columnIndex), seriesIndex);
    }

    public int getRowCount() {
        return rowIndices == null ? dataset.getRowCount() : rowIndices.length;
    }

    public int[] getRowIndices() {
        return rowIndices;
    }

    public MetadataModel getRowMetadata() {
        return rowMetadata == null ? dataset.getRowMetadata() : rowMetadata;
    }

    public float getValue(int rowIndex, int columnIndex) {
        return dataset.getValue(row(rowIndex), column(columnIndex));
    }

    public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getValue(row(rowIndex), column(columnIndex), seriesIndex);
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        dataset.setValue(row(rowIndex), column(columnIndex), value);
    }

    private int column(int columnIndex) {
        return columnIndices == null ? columnIndex : columnIndices[columnIndex];
    }

    private int row(int rowIndex) {
        return rowIndices == null ? rowIndex : rowIndices[rowIndex];
    }
}
