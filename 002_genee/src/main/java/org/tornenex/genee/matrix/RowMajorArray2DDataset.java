package org.tornenex.genee.matrix;

/**
 * A dataset backed by a float array indexed [row][column].
 */
public class RowMajorArray2DDataset extends FixedSizeAbstractDataset {
    private float[][] array;

    public RowMajorArray2DDataset(String name, int rows, int columns) {
        this(name, new float[rows][columns], columns);
    }

    /**
     * The array is not copied. The column count comes from the first row; an array with no rows
     * gives an empty dataset.
     */
    public RowMajorArray2DDataset(String name, float[][] array) {
        this(name, array, array.length == 0 ? 0 : array[0].length);
    }

    private RowMajorArray2DDataset(String name, float[][] array, int columns) {
        super(name, array.length, columns);
        this.array = array;
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public float[][] getArray() {
        return array;
    }

    public float getValue(int rowIndex, int columnIndex) {
        return array[rowIndex][columnIndex];
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        array[rowIndex][columnIndex] = value;
    }
}
