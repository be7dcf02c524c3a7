/*
 * Adapts a ranked list into a one-column, one-series dataset whose values are the list's scores in
 * rank order. Reads go straight to the list, so row count and values track it, while writes to
 * values and the name are refused. Row and column metadata models are created here from sizes
 * alone, and properties sit in a local map apart from the list's own.
 */
package org.tornenex.genee.matrix.rankedlist;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DefaultMetadataModel;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * Converts a RankedList to a Dataset.
 */
public class RankedListDataset implements Dataset {

    private RankedList rl;
    /**
     * Sized to the list's length at construction, whereas getRowCount asks the list on every call.
     */
    private DefaultMetadataModel rowMetadata;
    private DefaultMetadataModel columnMetadata;
    private Map<Object,Object> properties = new HashMap<>();

    public RankedListDataset(RankedList rl) {
        this.rl = rl;
        rowMetadata = new DefaultMetadataModel(rl.size());
        columnMetadata = new DefaultMetadataModel(1);
    }

    public int getColumnCount() {
        return 1;
    }

    public MetadataModel getColumnMetadata() {
        return columnMetadata;
    }

    public String getName() {
        return rl.getName();
    }

    /**
     * Every series reads the same score, boxed as a Float.
     */
    public Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex) {
        return getValue(rowIndex, columnIndex);
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public int getRowCount() {
        return rl.size();
    }

    public MetadataModel getRowMetadata() {
        return rowMetadata;
    }

    /**
     * No series class or name is recorded; both calls return null.
     */
    public Class<?> getSeriesClass(int series) {
        return null;
    }

    public int getSeriesCount() {
        return 1;
    }

    public String getSeriesName(int series) {
        return null;
    }

    /**
     * The column index is ignored because there is only one column; row i gives the score at rank
     * i.
     */
    public float getValue(int rowIndex, int columnIndex) {
        return rl.getScore( rowIndex );
    }

    public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
        return getValue(rowIndex, columnIndex);
    }

    public void setName(String name) {
        throw new UnsupportedOperationException();
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public void setValue(int rowIndex, int columnINdex, float value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Exposes a ranked list's ids as a vector, where value i is the id at rank i. Its name and
     * properties are those of the list itself, so property changes made through it land on the
     * list.
     */
    private static class RankedListIdVector implements Vector {

        private RankedList rl;
        /**
         * Starts as null and changes only through setComparator.
         */
        private Comparator<Object> c;

        public Class<?> getColumnClass() {
            return String.class;
        }

        public Comparator<Object> getComparator() {
            return c;
        }

        public String getName() {
            return rl.getName();
        }

        public Object getProperty(Object key) {
            return rl.getProperty(key);
        }

        public Collection<Object> getPropertyKeys() {
            return rl.getPropertyKeys();
        }

        public Object getValue(int index) {
            return rl.getId( index );
        }

        public void setColumnClass(Class<?> columnClass) {
            throw new UnsupportedOperationException();
        }

        public void setComparator(Comparator<Object> comparator) {
            c = comparator;
        }

        public void removeProperty(Object key) { rl.removeProperty(key); }

        public void setProperty(Object key, Object value) {
            rl.setProperty(key, value);
        }

        public void setValue(int index, Object value) {
            throw new UnsupportedOperationException();
        }

        public int size() {
            return rl.size();
        }
    }



}
