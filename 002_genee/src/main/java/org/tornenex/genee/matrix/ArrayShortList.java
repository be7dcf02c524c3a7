/*
 * Wraps a short array as a fixed-size ShortList. The constructor stores the given array and
 * getArray returns that same array, so writes through either show in both.
 */
package org.tornenex.genee.matrix;

import org.tornenex.genee.io.util.ToStringUtil;

public class ArrayShortList implements ShortList {
    private short[] array;

    public ArrayShortList(short[] array) {
        this.array = array;
    }

    public ArrayShortList(int size) {
        this.array = new short[size];
    }

    public short[] getArray() {
        return this.array;
    }

    @Override
    public short getValue(int rowIndex) {
        // There is no check beyond the array's own, so an index outside 0 to size()-1 throws.
        return this.array[rowIndex];
    }

    @Override
    public void setValue(int rowIndex, short newValue) {
        this.array[rowIndex] = newValue;
    }

    @Override
    public int size() {
        return this.array.length;
    }

    public String toString() {
        return ToStringUtil.toString(this.array, ", ");
    }
}
