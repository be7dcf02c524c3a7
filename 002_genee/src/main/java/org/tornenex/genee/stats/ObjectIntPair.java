package org.tornenex.genee.stats;

/**
 * A value and its position in the input before sorting.
 */
public class ObjectIntPair implements Sorting.Indexable {
    private Object value;
    private int index;

    public ObjectIntPair(Object value, int index) {
        this.value = value;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(index);
    }
}
