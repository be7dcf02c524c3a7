package org.tornenex.genee.matrix;

/**
 * A dataset backed by one float array in column-major order: cell (i, j) is array[j * rows + i].
 */
public class ColumnMajorArray1DDataset extends FixedSizeAbstractDataset {
    private float[] array;

    public ColumnMajorArray1DDataset(String name, int rows, int columns, float[] array) {
        super(name, rows, columns);
        this.array = array;
    }

    public float getValue(int rowIndex, int columnIndex) {
        return array[columnIndex * getRowCount() + rowIndex];
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        array[columnIndex * getRowCount() + rowIndex] = value;
    }
}
