package org.tornenex.genee.matrix;

/**
 * Shows the items of the wrapped metadata at the given indices, in that order. Vectors added here
 * are added to the wrapped metadata.
 */
public class MetadataModelItemView implements MetadataModel {
    private MetadataModel model;
    private int[] indices;

    public MetadataModelItemView(MetadataModel model, int[] indices) {
        this.model = model;
        this.indices = indices;
    }

    public Vector add(String columnName, Class<?> columnClass) {
        return new SlicedVector(model.add(columnName, columnClass), indices);
    }

    public Vector get(int columnIndex) {
        return new SlicedVector(model.get(columnIndex), indices);
    }

    public Vector get(String columnName) {
        Vector v = model.get(columnName);
        return v == null ? null : new SlicedVector(v, indices);
    }

    public int getColumnIndex(String columnName) {
        return model.getColumnIndex(columnName);
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    public int getItemCount() {
        return indices.length;
    }

    public int getMetadataCount() {
        return model.getMetadataCount();
    }

    public Object getValue(int rowIndex, int columnIndex) {
        return model.getValue(indices[rowIndex], columnIndex);
    }

    public Object getValue(int rowIndex, String columnName) {
        return model.getValue(indices[rowIndex], columnName);
    }

    public void remove(int columnIndex) {
        model.remove(columnIndex);
    }

    public void setValue(int rowIndex, int columnIndex, Object aValue) {
        model.setValue(indices[rowIndex], columnIndex, aValue);
    }

    public void setValue(int rowIndex, String columnName, Object aValue) {
        model.setValue(indices[rowIndex], columnName, aValue);
    }
}
