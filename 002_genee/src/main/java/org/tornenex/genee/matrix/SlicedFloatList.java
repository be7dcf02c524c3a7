/*
 * Shows chosen positions of another FloatList as a list of its own: index i maps to indices[i], so
 * with indices {4, 1}, getValue(0) reads element 4 and writes go through.
 */
package org.tornenex.genee.matrix;

public class SlicedFloatList implements FloatList {
	private int[] indices;
	private FloatList list;
	
	public SlicedFloatList(FloatList list, int[] indices) {
		this.indices = indices;
		this.list = list;
	}
	
	public float getValue(int index) {
		return list.getValue(indices[index]);
	}

	/**
	 * Replaces the mapping without copying data; size follows the new array.
	 */
	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	public void setValue(int index, float value) {
		list.setValue(indices[index], value);
	}

	public int size() {
		return indices.length;
	}

	public int[] getIndices() {
		return indices;
	}
}
