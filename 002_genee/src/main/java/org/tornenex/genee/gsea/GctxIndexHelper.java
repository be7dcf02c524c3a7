/*
 * Merges up and down row indices into one ascending list of rows to read, and records where each
 * direction's rows fall inside that list. Callers read only rowIndices from a matrix column, then
 * pass the up or down positions to an extract method to pull that direction's values out of the
 * subset. Example: up rows 7 and 2 with down row 5 give rowIndices 2, 5, 7, up positions 0 and 2,
 * and down position 1.
 */
package org.tornenex.genee.gsea;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tornenex.genee.matrix.FloatList;

public class GctxIndexHelper {

    private int[] dnIndicesIntoSubset;
    private int[] rowIndices;
    private int[] upIndicesIntoSubset;

    public GctxIndexHelper(TIntIterator upIndices, TIntIterator dnIndices) {
        List<IndexDirectionPair> allIndices = new ArrayList<IndexDirectionPair>();
        while (upIndices.hasNext()) {
            allIndices.add(new IndexDirectionPair(true, upIndices.next()));
        }
        while (dnIndices.hasNext()) {
            allIndices.add(new IndexDirectionPair(false, dnIndices.next()));
        }
        // Collections.sort is stable, so equal row indices keep insertion order, with up entries
        // before down ones; both copies stay in rowIndices.
        Collections.sort(allIndices, new Comparator<IndexDirectionPair>() {
            @Override
            public int compare(IndexDirectionPair o1, IndexDirectionPair o2) {
                int thisVal = o1.index;
                int anotherVal = o2.index;
                return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
            }
        });
        TIntArrayList upSubset = new TIntArrayList();
        TIntArrayList dnSubset = new TIntArrayList();
        rowIndices = new int[allIndices.size()];
        // Position i in the sorted list is also the value's position in the subset column, and
        // that position is what the up and down arrays store.
        for (int i = 0, length = allIndices.size(); i < length; i++) {
            IndexDirectionPair pair = allIndices.get(i);
            if (pair.up) {
                upSubset.add(i);
            } else {
                dnSubset.add(i);
            }
            rowIndices[i] = pair.index;
        }

        upIndicesIntoSubset = upSubset.toArray(); // the true's
        dnIndicesIntoSubset = dnSubset.toArray(); // the false's
    }

    public int[] getDnIndicesIntoSubset() {
        return dnIndicesIntoSubset;
    }

    public int[] getRowIndices() {
        return rowIndices;
    }

    public int[] getUpIndicesIntoSubset() {
        return upIndicesIntoSubset;
    }

    /**
     * arrayToFill must be at least as long as indices; it is filled in place and returned.
     */
    public static float[] extractFloats(FloatList column, int[] indices, float[] arrayToFill) {
        for (int i = 0, length = indices.length; i < length; i++) {
            arrayToFill[i] = column.getValue(indices[i]);
        }
        return arrayToFill;
    }

    public static int[] extractInts(FloatList column, int[] indices, int[] arrayToFill) {
        for (int i = 0, length = indices.length; i < length; i++) {
            arrayToFill[i] = (int) column.getValue(indices[i]);
        }
        return arrayToFill;
    }

    public static short[] extractShorts(FloatList column, int[] indices, short[] arrayToFill) {
        for (int i = 0, length = indices.length; i < length; i++) {
            // The float is truncated to int and then narrowed to short, which keeps only the low
            // 16 bits, so values outside the short range wrap around.
            arrayToFill[i] = (short) ((int) column.getValue(indices[i]));
        }
        return arrayToFill;
    }

    private static class IndexDirectionPair {
        private int index;
        private boolean up;

        public IndexDirectionPair(boolean up, int index) {
            this.up = up;
            this.index = index;
        }

        @Override
        public String toString() {
            return up + ", " + index;
        }
    }
}
