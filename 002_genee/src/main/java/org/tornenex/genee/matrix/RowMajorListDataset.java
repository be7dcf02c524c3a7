/*
 * Backs a fixed-size dataset with a list of float rows, reading and writing the row arrays in
 * place.
 */
package org.tornenex.genee.matrix;

import java.util.List;

public class RowMajorListDataset extends FixedSizeAbstractDataset {
	private List<float[]> array;
	
	public RowMajorListDataset(String name, List<float[]> array) {
		// An empty list fails here; the column count is taken from the first row only.
		super(name, array.size(), array.get(0).length);
		this.array = array;
	}

	@Override
	public float getValue(int row, int column) {
		return array.get(row)[column];
	}

	@Override
	public void setValue(int rowIndex, int columnIndex, float value) {
		array.get(rowIndex)[columnIndex] = value;
	}

}
