/*
 * Presents chosen array elements as a read-only list: position i maps to array[indices[i]], so the
 * index array sets both order and size.
 */
package org.tornenex.genee.io.matrix.dchip;

import java.util.AbstractList;

public class ListView<T> extends AbstractList<T> {

    private T[] array;

    private int[] indices;

    public ListView(int[] indices, T[] array) {
        if (array == null) throw new NullPointerException("Array is null");
        if (indices == null) throw new NullPointerException("Indices are null");

        this.indices = indices;
        this.array = array;
    }


    public T get(int index) {
        return array[indices[index]];
    }


    public int size() {
        return indices.length;
    }
}
