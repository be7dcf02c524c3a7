package org.tornenex.genee.matrix;

/**
 * Orders float lists element by element using Float.compare.
 */
public class ComparableFloatList extends FloatListAdapter implements Comparable<FloatList> {
    public ComparableFloatList(FloatList list) {
        super(list);
    }

    public int compareTo(FloatList o) {
        // The shared prefix is compared first. If it matches, the shorter list orders
        // before the longer one.
        int size = Math.min(this.size(),o.size());
        for(int i = 0; i < size; ++i) {
            int val = Float.compare(this.getValue(i),o.getValue(i));
            if (val != 0) {
                return val;
            }
        }
        return Integer.compare(this.size(), o.size());
    }
}
