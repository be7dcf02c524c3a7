package org.tornenex.genee.matrix;

/**
 * Named vectors of metadata, one value per item (row or column of a dataset).
 */
public interface MetadataModel {
    /**
     * Adds a vector, or returns the existing vector with that name.
     */
    Vector add(String columnName, Class<?> columnClass);

    Vector get(int columnIndex);

    /**
     * @return the vector with the name, or null if there is none
     */
    Vector get(String columnName);

    /**
     * @return the index of the vector with the name, or -1 if there is none
     */
    int getColumnIndex(String columnName);

    String getColumnName(int columnIndex);

    int getItemCount();

    int getMetadataCount();

    Object getValue(int rowIndex, int columnIndex);

    Object getValue(int rowIndex, String columnName);

    void remove(int columnIndex);

    void setValue(int rowIndex, int columnIndex, Object aValue);

    void setValue(int rowIndex, String columnName, Object aValue);
}
