package org.tornenex.genee.matrix;

/**
 * Indexed float values at positions 0 to size() minus 1.
 */
public interface FloatList {
    float getValue(int index);

    void setValue(int index, float value);

    int size();
}
