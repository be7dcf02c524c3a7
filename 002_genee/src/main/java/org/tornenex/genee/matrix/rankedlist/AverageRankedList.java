/*
 * Builds a consensus ranked list by averaging each id's score across several ranked lists and
 * re-sorting the ids by that mean from high to low. The first list supplies the ids, the metadata
 * and the property store; the others are only looked up by id. Everything is computed once in the
 * constructor, and the getters then read the stored arrays.
 */
package org.tornenex.genee.matrix.rankedlist;

import gnu.trove.list.array.TFloatArrayList;

import java.util.Collection;
import java.util.HashMap;

import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataModelItemView;
import org.tornenex.genee.matrix.TroveFloatList;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.stats.Sorting;

/**
 * This class creates a RankedList by taking the average value for each row in a RankedList[].
 * Note that this class expects that all RankedList have
 * the same size() and same row IDs.
 */
public class AverageRankedList implements RankedList {

    private RankedList rankedList;
    private HashMap<Object, Integer> idToIndex;
    private int positiveToZeroIndex;
    private int negativeToZeroIndex;
    private Object[] ids;
    private float[] scores;
    private MetadataModelItemView metadata;

    /**
     * At least one list is required, since rls[0] is read. Each id of the first list is looked up
     * by getIndex in every list, the first included.
     */
    public AverageRankedList(RankedList... rls) {
        rankedList = rls[0];
        int size = rankedList.size();
        TFloatArrayList values = new TFloatArrayList();
        int nlists = rls.length;
        for (int i = 0; i < size; i++) {
            Object id = rankedList.getId(i);
            TFloatArrayList tfl = new TFloatArrayList();
            for (int j = 0; j < nlists; j++) {
                RankedList rl = rls[j];
                int index = rl.getIndex(id);
                float score = rl.getScore(index);
                tfl.add(score);
            }
            // values keeps the first list's order, so values[i] is the mean for the first list's
            // id at position i.
            float mean = FloatListStatUtils.mean(new TroveFloatList(tfl));
            values.add(mean);
        }
        // indices[k] is the position in the first list of the k-th highest mean. Example: the
        // first list holds A (1) then B (0) and a second list has A at -3 and B at 2; the means
        // are A -1 and B 1, so indices is [1, 0], ids becomes [B, A] and scores [1, -1].
        int[] indices = Sorting.index(values, false); //Sort descending
        System.out.println(ToStringUtil.toString(indices, ", "));

        // Row metadata is viewed through the same permutation, so metadata row i describes ids[i].
        metadata = new MetadataModelItemView(rankedList.getMetadata(), indices);
        ids = new Object[size];
        idToIndex = new HashMap<>();
        scores = new float[size];
        for (int i = 0; i < size; i++) {
            int index = indices[i];
            Object id = rankedList.getId(index);
            ids[i] = id;
            idToIndex.put(id, i);
            scores[i] = values.getQuick(index);
        }
        // Called only after ids and scores are filled, since this object itself is passed in.
        positiveToZeroIndex = VectorUtil.getPositiveToZeroIndex(this);
        negativeToZeroIndex = VectorUtil.getNegativeToZeroIndex(this);
    }

    public Object getId(int index) {
        return ids[index];
    }

    public int getIndex(Object id) {
        Integer index = idToIndex.get(id);
        return index != null ? index : -1;
    }

    public MetadataModel getMetadata() {
        return metadata;
    }

    public String getName() {
        return "Mean";
    }

    public int getNegativeToZeroIndex() {
        return negativeToZeroIndex;
    }

    public int getPositiveToZeroIndex() {
        return positiveToZeroIndex;
    }

    /**
     * Properties live on the first list, so a property set here also appears there.
     */
    public Object getProperty(Object key) {
        return rankedList.getProperty(key);
    }

    public void removeProperty(Object key) {
        rankedList.removeProperty(key);
    }

    public Collection<Object> getPropertyKeys() {
        return rankedList.getPropertyKeys();
    }

    public float getScore(int index) {
        return scores[index];
    }

    public void setProperty(Object key, Object value) {
        rankedList.setProperty(key, value);
    }

    public int size() {
        return rankedList.size();
    }
}
