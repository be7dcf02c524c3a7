/*
 * Produces argsort permutations: each index method pairs every value with its original position,
 * sorts the pairs, and reads the positions back in sorted order. The pair classes carry the
 * comparison, and indexSortedArray is the shared last step that handles the ascending flag. rank
 * turns such a permutation into 1-based ranks, and the float overload gives tied values the mean
 * of their ranks.
 */
package org.tornenex.genee.stats;

import gnu.trove.list.array.TFloatArrayList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.FloatList;
import org.tornenex.genee.matrix.Vector;

public class Sorting
{
    /**
     * Positions follow the collection's iteration order. Arrays.sort on objects is stable, so
     * equal values keep their input order in the ascending result.
     */
    public static int[] index(Collection<?> values, final Comparator c, boolean ascending)
    {
        int length = values.size();
        ObjectIntPair[] tmp = new ObjectIntPair[length];
        int i=0;
        for (Object val : values) {
            tmp[i] = new ObjectIntPair(val,i);
            i++;
        }
        Arrays.sort(tmp, new Comparator<ObjectIntPair>() {
            public int compare(ObjectIntPair o1, ObjectIntPair o2) {
                return c.compare(o1.getValue(),o2.getValue());
            }
        });
        return indexSortedArray(tmp, ascending);
    }

    /**
     * Float.compare puts NaN above every number and -0.0 below 0.0, so NaN values come last in the
     * ascending order.
     */
    public static int[] index(float[] values, boolean ascending)
    {
        int length = values.length;
        FloatIntPair[] tmp = new FloatIntPair[length];
        for (int i=0; i<length; i++) {tmp[i] = new FloatIntPair(values[i],i);}
        Arrays.sort(tmp);

        return indexSortedArray(tmp, ascending);
    }

    public static int[] index(FloatList values, boolean ascending)
    {
        int length = values.size();
        FloatIntPair[] tmp = new FloatIntPair[length];
        for (int i=0; i<length; i++) {tmp[i] = new FloatIntPair(values.getValue(i),i);}
        Arrays.sort(tmp);

        return indexSortedArray(tmp, ascending);
    }

    /**
     * Sorts the caller's array in place; the elements' own compareTo sets the order and getIndex
     * supplies the returned positions.
     */
    public static int[] index(Indexable[] values, boolean ascending)
    {
        Arrays.sort(values);
        return indexSortedArray(values, ascending);
    }

    public static int[] index(int[] values, boolean ascending)
    {
        int length = values.length;
        IntIntPair[] tmp = new IntIntPair[length];
        for (int i=0; i<length; i++) {
            tmp[i] = new IntIntPair(values[i],i);
        }
        Arrays.sort(tmp);
        return indexSortedArray(tmp, ascending);
    }

    public static int[] index(Object[] values, final Comparator c, boolean ascending)
    {
        int length = values.length;
        ObjectIntPair[] tmp = new ObjectIntPair[length];
        for (int i=0; i<length; i++) {tmp[i] = new ObjectIntPair(values[i],i);}
        Arrays.sort(tmp, new Comparator<ObjectIntPair>() {
            public int compare(ObjectIntPair o1, ObjectIntPair o2) {
                return c.compare(o1.getValue(),o2.getValue());
            }
        });
        return indexSortedArray(tmp, ascending);
    }

    public static int[] index(short[] values, boolean ascending)
    {
        int length = values.length;
        ShortIntPair[] tmp = new ShortIntPair[length];
        for (int i=0; i<length; i++) {
            tmp[i] = new ShortIntPair(values[i],i);
        }
        Arrays.sort(tmp);
        return indexSortedArray(tmp, ascending);
    }

    public static int[] index(TFloatArrayList values, boolean ascending)
    {
        int length = values.size();
        FloatIntPair[] tmp = new FloatIntPair[length];
        for (int i=0; i<length; i++) {tmp[i] = new FloatIntPair(values.getQuick(i),i);}
        Arrays.sort(tmp);

        return indexSortedArray(tmp, ascending);
    }

    /**
     * Null entries become NaN and so sort after every number when ascending; a non-Number value
     * throws ClassCastException.
     */
    public static int[] index(Vector values, boolean ascending)
    {
        int length = values.size();
        FloatIntPair[] tmp = new FloatIntPair[length];
        for (int i=0; i<length; i++) {
            Number n = (Number)values.getValue(i);
            tmp[i] = new FloatIntPair(n==null?Float.NaN:n.floatValue(),i);
        }
        Arrays.sort(tmp);

        return indexSortedArray(tmp, ascending);
    }

    /**
     * Inverts the permutation with rank[index[j]] = j+1; for example index {2,0,1} gives rank
     * {2,3,1}.
     */
    public static int[] rank(int[] index)
    {
        int[] rank = new int[index.length];
        int j, n;

        n = index.length;
        for (j=0; j<n; j++) rank[index[j]] =j+1;
        return rank;
    }
    /**
     * index must order data ascending so that equal values sit next to each other. For data
     * {5,3,5} and index {1,0,2}, the plain ranks are {2,1,3}, and the tied 5s both get 2.5, giving
     * {2.5,1,2.5}.
     */
    public static float[] rank(int[] index, float[] data)
    {
        float[] rank = new float[index.length];
        int i, j, n;

        n = index.length;
        for (j=0; j<n; j++) rank[index[j]] =j+1;
        // The step j-i skips the whole run of ties, since the inner loop leaves j just past the
        // run.
        for (i=0; i<n; i+=j-i)
        {
            float value = data[index[i]];
            // Ties are found with ==, so NaN values never group together and each keeps its own
            // rank.
            for (j=i+1; j<n && data[index[j]] == value; j++) {}
            // midpoint rank is sum of ranks divided by the number of items
            int numSameValue = j-i;
            // Ranks within a run are consecutive, so their mean is the first rank plus
            // (count-1)/2.
            value = rank[index[i]]+(numSameValue-1)/2.f;
            for (j=i; j<i+numSameValue; j++) rank[index[j]] =value;
        }
        return rank;
    }

    /**
     * Reads the stored positions in sorted order; when ascending is false, the array is passed to
     * IOUtil.reverse before it is returned.
     */
    private static int[] indexSortedArray(Indexable[] array, boolean ascending) {
        int length = array.length;
        int[] index = new int[length];
        for (int i=0; i<length; i++) {
            index[i] = array[i].getIndex();
        }
        if (!ascending) IOUtil.reverse(index);
        return index;
    }

    private Sorting() {}

    public static class IntIntPair implements Comparable<IntIntPair>, Indexable {
        private int index;
        private int value;
        public IntIntPair(int value, int index) {
            this.value = value;
            this.index = index;
        }
        public int getIndex() {return index;}
        /**
         * A three-way comparison is used instead of subtraction, which could overflow for large
         * int values of opposite sign.
         */
        public int compareTo(IntIntPair o) {
            int thisVal = this.value;
            int anotherVal = o.value;
            return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }
        public int getValue() {return value;}
        public String toString() {return value+", "+index;}
    }

    public static class FloatIntPair implements Comparable<FloatIntPair>, Indexable {
        private int index;
        private float value;
        public FloatIntPair(float value, int index) {
            this.value = value;
            this.index = index;
        }
        public int getIndex() {return index;}
        public int compareTo(FloatIntPair o) {
            return Float.compare(value,o.value);
        }
        public float getValue() {return value;}
        public String toString() {return String.valueOf(index);}
    }

    public static class ShortIntPair implements Comparable<ShortIntPair>, Indexable {
        private int index;
        private short value;
        public ShortIntPair(short value, int index) {
            this.value = value;
            this.index = index;
        }
        public int getIndex() {return index;}
        public int compareTo(ShortIntPair o) {
            short thisVal = this.value;
            short anotherVal = o.value;
            return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
        }
        public short getValue() {return value;}
        public String toString() {return String.valueOf(index);}
    }

    /**
     * Lets indexSortedArray read positions from any pair type, or from caller objects passed to
     * index(Indexable[], boolean).
     */
    public static interface Indexable {
        int getIndex();
    }
}
