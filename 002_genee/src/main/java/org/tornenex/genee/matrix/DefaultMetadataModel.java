package org.tornenex.genee.matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata vectors of a fixed item count, each backed by an object array.
 */
public class DefaultMetadataModel implements MetadataModel {
    private final int itemCount;
    private final List<Vector> vectors = new ArrayList<Vector>();

    public DefaultMetadataModel(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * A vector with the name already present is returned as it is.
     */
    public Vector add(String columnName, Class<?> columnClass) {
        int index = getColumnIndex(columnName);
        if (index != -1) {
            return vectors.get(index);
        }
        Vector v = new ArrayVector(columnName, columnClass, itemCount);
        vectors.add(v);
        return v;
    }

    public Vector get(int columnIndex) {
        return vectors.get(columnIndex);
    }

    public Vector get(String columnName) {
        int index = getColumnIndex(columnName);
        return index == -1 ? null : vectors.get(index);
    }

    public int getColumnIndex(String columnName) {
        for (int i = 0, size = vectors.size(); i < size; i++) {
            if (vectors.get(i).getName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public String getColumnName(int columnIndex) {
        return vectors.get(columnIndex).getName();
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getMetadataCount() {
        return vectors.size();
    }

    public Object getValue(int rowIndex, int columnIndex) {
        return vectors.get(columnIndex).getValue(rowIndex);
    }

    public Object getValue(int rowIndex, String columnName) {
        Vector v = get(columnName);
        return v == null ? null : v.getValue(rowIndex);
    }

    public void remove(int columnIndex) {
        vectors.remove(columnIndex);
    }

    public void setValue(int rowIndex, int columnIndex, Object aValue) {
        vectors.get(columnIndex).setValue(rowIndex, aValue);
    }

    public void setValue(int rowIndex, String columnName, Object aValue) {
        Vector v = get(columnName);
        if (v != null) {
            v.setValue(rowIndex, aValue);
        }
    }

    private static class ArrayVector extends AbstractVector {
        private final Object[] values;

        ArrayVector(String name, Class<?> columnClass, int size) {
            super(name, columnClass);
            this.values = new Object[size];
        }

        public Object getValue(int index) {
            return values[index];
        }

        public void setValue(int index, Object value) {
            values[index] = value;
        }

        public int size() {
            return values.length;
        }
    }
}
