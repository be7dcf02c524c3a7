package org.tornenex.genee.matrix;

import java.util.Collection;

/**
 * A matrix of float values with row and column metadata. Series 0 holds the float values; further
 * series hold one object per cell.
 */
public interface Dataset {
    int getColumnCount();

    MetadataModel getColumnMetadata();

    String getName();

    Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex);

    Object getProperty(Object key);

    Collection<Object> getPropertyKeys();

    int getRowCount();

    MetadataModel getRowMetadata();

    Class<?> getSeriesClass(int series);

    int getSeriesCount();

    String getSeriesName(int series);

    float getValue(int rowIndex, int columnIndex);

    float getValue(int rowIndex, int columnIndex, int seriesIndex);

    void setName(String name);

    void setProperty(Object key, Object value);

    void setValue(int rowIndex, int columnIndex, float value);
}
