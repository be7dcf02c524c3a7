package org.tornenex.genee.matrix;

import java.util.Comparator;

/**
 * Compares Comparable values in their natural order, with null before any value.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ComparableComparator implements Comparator<Object> {
    public static final ComparableComparator INSTANCE = new ComparableComparator();

    public int compare(Object o1, Object o2) {
        int value = Comparators.compareToHandleNull(o1, o2);
        return value == 2 ? ((Comparable) o1).compareTo(o2) : value;
    }
}
