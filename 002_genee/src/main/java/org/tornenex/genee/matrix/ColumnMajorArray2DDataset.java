package org.tornenex.genee.matrix;

/**
 * A dataset backed by a float array indexed [column][row], with the given metadata; the counts come
 * from the metadata.
 */
public class ColumnMajorArray2DDataset extends AbstractDataset {
    private float[][] array;

    public ColumnMajorArray2DDataset(String name, MetadataModel rowMetadata, MetadataModel columnMetadata, float[][] array) {
        super(name, rowMetadata, columnMetadata);
        this.array = array;
    }

    public int getColumnCount() {
        return columnMetadata.getItemCount();
    }

    public int getRowCount() {
        return rowMetadata.getItemCount();
    }

    public float getValue(int rowIndex, int columnIndex) {
        return array[columnIndex][rowIndex];
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        array[columnIndex][rowIndex] = value;
    }
}
