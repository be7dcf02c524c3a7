package org.tornenex.genee.matrix;

import org.tornenex.genee.io.util.ToStringUtil;

/**
 * Wraps the given array without copying it, so writes through either side are seen by both.
 */
public class ArrayFloatList implements FloatList {
    private float[] array;

    public ArrayFloatList(float[] array) {
        this.array = array;
    }

    public ArrayFloatList(int size) {
        this.array = new float[size];
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    public float[] getArray() {
        return this.array;
    }

    @Override
    public float getValue(int index) {
        return this.array[index];
    }

    @Override
    public void setValue(int index, float value) {
        this.array[index] = value;
    }

    @Override
    public int size() {
        return this.array.length;
    }

    public String toString() {
        return ToStringUtil.toString(this.array, ", ");
    }
}
