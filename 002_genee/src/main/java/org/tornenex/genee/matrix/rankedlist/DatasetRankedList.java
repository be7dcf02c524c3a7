/*
 * Presents one column of a dataset as a ranked list. Rows are sorted by that column's values from
 * high to low and exposed through a sliced one-column view in that order. An id is the row's
 * original index in the source dataset, and a map turns such an id back into its rank. Properties
 * are kept in a map local to this object, and the name comes from a column metadata field.
 */
package org.tornenex.genee.matrix.rankedlist;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.ToStringUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.stats.Sorting;

public class DatasetRankedList implements RankedList {

    private Dataset dataset;
    private int positiveToZeroIndex;
    private int negativeToZeroIndex;
    private int columnIndex;
    private Map<Object, Object> properties = new HashMap<>();
    /**
     * rowIndices[rank] is the original row index at that rank; getId returns these entries
     * directly as ids.
     */
    private int[] rowIndices;

    /**
     * Maps IDs (original dataset row indices) to the index in the sorted dataset.
     */
    private Map<Object,Integer> idToIndex;

    /**
     * The Column Metadata field used to generate the name of this RankedList
     */
    private String labelBy;

    public DatasetRankedList(Dataset d, int columnIndex, String labelBy) {
        this.labelBy = labelBy;
        // Each pair couples a value of the chosen column with its row index, so the sort keeps
        // track of where each value came from.
        Sorting.FloatIntPair[] pairs = new Sorting.FloatIntPair[d.getRowCount()];
        final int length = pairs.length;
        for (int i = 0; i < length; i++) {
            pairs[i] = new Sorting.FloatIntPair(d.getValue(i, columnIndex), i);
        }
        this.columnIndex = columnIndex;
        rowIndices = Sorting.index(pairs, false); //Sort descending
        // The view keeps only the chosen column, in sorted row order, which is why getScore reads
        // column 0 of it.
        dataset = DatasetUtil.sliceView(d, rowIndices, new int[]{columnIndex});
        idToIndex = new HashMap<Object,Integer>();

        final int length1 = rowIndices.length;
        // Example: column values [0.2, 3.0, -1.0] sort to rowIndices [1, 0, 2], so the map holds
        // 1→0, 0→1 and 2→2, and getIndex(0) returns 1. Keys are boxed Integers, so ids of another
        // type find nothing.
        for (int i = 0; i < length1; i++) {
            idToIndex.put(rowIndices[i], i);
        }

        positiveToZeroIndex = VectorUtil.getPositiveToZeroIndex(this);
        negativeToZeroIndex = VectorUtil.getNegativeToZeroIndex(this);
    }

    /**
     * Two instances are equal when they hold the same view object, compared by reference, and the
     * same column index.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DatasetRankedList) {
            DatasetRankedList rl = (DatasetRankedList) obj;
            return rl.dataset == dataset && rl.columnIndex == columnIndex;
        } else {
            return false;
        }
    }

    public Dataset getDataset() {
        return dataset;
    }

    public Object getId(int index) {
        return rowIndices[ index ];
    }

    public int getIndex(Object id) {
        Integer index = idToIndex.get(id);
        return (index != null ? index : -1);
    }

    public String getLabelBy() {
        return labelBy;
    }

    public MetadataModel getMetadata() {
        return dataset.getRowMetadata();
    }

    /**
     * Uses the first value of the column metadata vector named by labelBy; if that field is
     * absent, it falls back to a text form of the whole column metadata.
     */
    public String getName() {
        Vector v = dataset.getColumnMetadata().get(labelBy);
        return v == null ? ToStringUtil.toString(dataset.getColumnMetadata(), 0) : Formatter.toString(v.getValue(0));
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

    public void removeProperty(Object key) {
        properties.remove(key);
    }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public float getScore(int index) {
        return dataset.getValue( index, 0 );
    }

    /**
     * Uses only the column index, which equal objects share, so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return columnIndex;
    }

    public void setLabelBy(String labelBy) {
        this.labelBy = labelBy;
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public int size() {
        return dataset.getRowCount();
    }

    @Override
    public String toString() {
        return getName();
    }

}
