package org.tornenex.genee.matrix;

/**
 * Shows the vectors of the wrapped metadata at the given indices, in that order. A vector added
 * here is added to the wrapped metadata and shown last.
 */
public class MetadataModelColumnView implements MetadataModel {
    private MetadataModel model;
    private int[] indices;

    public MetadataModelColumnView(MetadataModel model, int[] indices) {
        this.model = model;
        this.indices = indices;
    }

    public Vector add(String columnName, Class<?> columnClass) {
        Vector v = model.add(columnName, columnClass);
        if (getColumnIndex(columnName) == -1) {
            int[] newIndices = new int[indices.length + 1];
            System.arraycopy(indices, 0, newIndices, 0, indices.length);
            newIndices[indices.length] = model.getColumnIndex(columnName);
            indices = newIndices;
        }
        return v;
    }

    public Vector get(int columnIndex) {
        return model.get(indices[columnIndex]);
    }

    public Vector get(String columnName) {
        int index = getColumnIndex(columnName);
        return index == -1 ? null : get(index);
    }

    public int getColumnIndex(String columnName) {
        int modelIndex = model.getColumnIndex(columnName);
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] == modelIndex) {
                return i;
            }
        }
        return -1;
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(indices[columnIndex]);
    }

    public int getItemCount() {
        return model.getItemCount();
    }

    public int getMetadataCount() {
        return indices.length;
    }

    public Object getValue(int rowIndex, int columnIndex) {
        return model.getValue(rowIndex, indices[columnIndex]);
    }

    public Object getValue(int rowIndex, String columnName) {
        int index = getColumnIndex(columnName);
        return index == -1 ? null : getValue(rowIndex, index);
    }

    /**
     * Removes the vector from this view only.
     */
    public void remove(int columnIndex) {
        int[] newIndices = new int[indices.length - 1];
        System.arraycopy(indices, 0, newIndices, 0, columnIndex);
        System.arraycopy(indices, columnIndex + 1, newIndices, columnIndex, indices.length - columnIndex - 1);
        indices = newIndices;
    }

    public void setValue(int rowIndex, int columnIndex, Object aValue) {
        model.setValue(rowIndex, indices[columnIndex], aValue);
    }

    public void setValue(int rowIndex, String columnName, Object aValue) {
        int index = getColumnIndex(columnName);
        if (index != -1) {
            setValue(rowIndex, index, aValue);
        }
    }
}
