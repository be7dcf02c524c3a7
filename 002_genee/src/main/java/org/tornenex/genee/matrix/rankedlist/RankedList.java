/*
 * Declares an ordered list of ids with float scores, lookup between an id and its position, row
 * metadata, a name and a property store.
 */
package org.tornenex.genee.matrix.rankedlist;

import java.util.Collection;

import org.tornenex.genee.matrix.MetadataModel;

public interface RankedList {

    public MetadataModel getMetadata();

    public String getName();

    public Object getProperty(Object key);

    public Collection<Object> getPropertyKeys();

    public void setProperty(Object key, Object value);

    public int getNegativeToZeroIndex();

    public int getPositiveToZeroIndex();

    public float getScore(int index);

    public int size();

    public Object getId(int index);

    /**
     * AverageRankedList, DatasetRankedList, DefaultRankedList and SlicedRankedList return -1 for
     * an unknown id.
     */
    public int getIndex(Object id);

    void removeProperty(Object key);
}
