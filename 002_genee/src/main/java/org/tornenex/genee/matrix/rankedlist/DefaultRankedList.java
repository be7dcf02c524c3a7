/*
 * Wraps an array of scores and a row metadata model as a ranked list, keeping the scores in the
 * order given rather than sorting them. Ids are the values of the metadata's first vector, and a
 * map built from that vector answers getIndex.
 */
package org.tornenex.genee.matrix.rankedlist;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.VectorUtil;

public class DefaultRankedList implements RankedList {

    private MetadataModel metadata;
    private String name;
    private float[] scores;
    private int positiveToZeroIndex;
    private int negativeToZeroIndex;
    private Map<Object,Object> properties = new HashMap<>();

    /**
     * Map IDs (Dataset Row Metadata) to the index in this DefaultRankedList.
     */
    private Map<Object,Integer> idToIndex;

    public DefaultRankedList(String name, float[] scores, MetadataModel metadata) {
        this.name = name;
        this.scores = scores;
        this.metadata = metadata;
        // Runs after scores and metadata are assigned, since this object itself is passed in.
        positiveToZeroIndex = VectorUtil.getPositiveToZeroIndex(this);
        negativeToZeroIndex = VectorUtil.getNegativeToZeroIndex(this);
        // A map holds one position per key, so a value repeated in the first vector maps to only
        // one of its positions.
        idToIndex = VectorUtil.createValueToIndexMap( metadata.get(0) );
    }

    public Object getId(int index) {
        return metadata.getValue( index, 0 );
    }

    public int getIndex(Object id) {
        Integer index = idToIndex.get(id);
        return (index == null ? -1 : index);
    }

    public MetadataModel getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    public int getNegativeToZeroIndex() {
        return negativeToZeroIndex;
    }

    public int getPositiveToZeroIndex() {
        return positiveToZeroIndex;
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void removeProperty(Object key) { properties.remove(key); }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public float getScore(int index) {
        return scores[index];
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    /**
     * Size comes from the metadata item count, so scores needs at least that many entries for
     * every index to be readable.
     */
    public int size() {
        return metadata.getItemCount();
    }

    @Override
    public String toString() {
        return name;
    }
}
