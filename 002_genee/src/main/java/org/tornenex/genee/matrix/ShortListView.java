package org.tornenex.genee.matrix;

/**
 * A mutable view into a FloatList. Returned values are converted to short.
 */
public class ShortListView implements ShortList {
	private FloatList list;
	private int[] indices;
	
	public ShortListView(FloatList list, int[] indices) {
		this.list = list;
		this.indices = indices;
	}

	public short getValue(int index) {
		// The float is narrowed to short, and any fraction is dropped toward zero. For example,
		// 2.9 reads back as 2.
		return (short)list.getValue(indices[index]);
	}

	public void setValue(int index, short value) {
		list.setValue(indices[index], value);
	}

	public int size() {
		return indices.length;
	}

	/**
	 * Replaces the index mapping in place, and size() follows the new array length.
	 */
	public void setIndices(int[] indices) {
		this.indices = indices;
	}
}
