/*
 * Presents a chosen subset of a ranked list's ids as a ranked list of its own, re-ranked by score
 * from high to low. Only parent positions are stored; scores and ids are read from the parent on
 * each call, and properties are shared with it. The public constructor computes the positions and
 * hands them to the private one, which fills the id map, then builds the metadata view.
 */
package org.tornenex.genee.matrix.rankedlist;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataModelItemView;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * Used to return a sub-set of a RankedList as a RankedList.
 * This class does not make a copy of this data.
 */
public class SlicedRankedList implements RankedList {

    private int[] indices;
    private int negativeToZeroIndex;
    private int positiveToZeroIndex;
    private RankedList rankedList;
    private MetadataModel metadata;
    private Map<Object,Integer> valueToIndex;

    public SlicedRankedList(RankedList rankedList, Collection<Object> ids) {
        this(rankedList, SlicedRankedList.getSortedIndices(rankedList, ids));
        // Set after the delegated constructor returns because it needs the indices that
        // constructor stored.
        metadata = new MetadataModelItemView(rankedList.getMetadata(), indices);
    }

    private SlicedRankedList(RankedList rankedList, int[] indices) {
        this.rankedList = rankedList;
        this.indices = indices;
        this.positiveToZeroIndex = VectorUtil.getPositiveToZeroIndex(this);
        this.negativeToZeroIndex = VectorUtil.getNegativeToZeroIndex(this);

        // Maps each id to its position in this slice; a repeated id keeps its last position.
        this.valueToIndex = new HashMap<Object,Integer>();
        final int size = this.size();
        for (int i = 0; i < size; i++) {
            this.valueToIndex.put( getId(i), i );
        }
        
    }

    public MetadataModel getMetadata() {
        return metadata;
    }
    

    public String getName() {
        return rankedList.getName();
    }

    public int getNegativeToZeroIndex() {
        return negativeToZeroIndex;
    }

    public int getPositiveToZeroIndex() {
        return positiveToZeroIndex;
    }

    public Object getProperty(Object key) {
        return rankedList.getProperty(key);
    }

    public void removeProperty(Object key) {
        rankedList.removeProperty(key);
    }

    public Collection<Object> getPropertyKeys() {
        return rankedList.getPropertyKeys();
    }


    /**
     * index is a position in this slice; indices maps it to a position in the parent.
     */
    public float getScore(int index) {
        return rankedList.getScore(indices[index]);
    }

    public void setProperty(Object key, Object value) {
        rankedList.setProperty(key, value);
    }

    public int size() {
        return indices.length;
    }

    /**
     * Looks up each id's parent position and score, sorts the pairs ascending, then reads the
     * result backwards. Example: ids X, Y and Z at parent positions 4, 1 and 7 with scores 0.5,
     * 2.0 and -1.0 sort to Z, X, Y, so the result is [1, 4, 7].
     */
    private static int[] getSortedIndices(RankedList rankedList, Collection<Object> ids) {
        IndexScorePair[] indices = new IndexScorePair[ ids.size() ];
        int arrayIdx = 0;
        for (Object id : ids) {
            int index = rankedList.getIndex(id);
            indices[arrayIdx++] = new IndexScorePair( rankedList.getScore(index), index );
        }

        // Arrays.sort on objects is stable, so equal scores keep collection order here and end up
        // reversed after the backward copy.
        Arrays.sort(indices);
        int[] result = new int[ indices.length ];
        for (int i = 0, n = result.length, j = result.length - 1; i < n; i++, j--) {
            result[i] = indices[j].index;
        }
        return result;
    }
    
    private static class IndexScorePair implements Comparable<IndexScorePair> {
        private float score;
        private int index;
        
        public IndexScorePair(float score, int index) {
            this.score = score;
            this.index = index;
        }

        /**
         * Compares scores only; Float.compare puts -0.0 before 0.0 and NaN after every number.
         */
        public int compareTo(IndexScorePair o) {
            return Float.compare( score, o.score );
        }
    }

    public Object getId(int index) {
        return rankedList.getId( indices[index] );
    }

    public int getIndex(Object id) {
        Integer index = valueToIndex.get(id);
        return index != null ? index : -1;
    }
}
