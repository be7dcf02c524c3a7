/*
 * Serves a row-by-row double array as a float dataset; reads narrow each value to float, and
 * writes store into the same array.
 */
package org.tornenex.genee.matrix;

public class RowMajorArray2DDoubleDataset extends FixedSizeAbstractDataset {
	private double[][] array;
	
	public RowMajorArray2DDoubleDataset(String name, double[][] array) {
		// Needs at least one row; the column count comes from row 0 only.
		super(name, array.length, array[0].length );
		this.array = array;
	}

	public float getValue(int rowIndex, int columnIndex) {
		return (float)array[rowIndex][columnIndex];
	}

	public void setValue(int rowIndex, int columnIndex, float value) {
		array[rowIndex][columnIndex] = value;
	}
}
