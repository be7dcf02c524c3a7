package org.tornenex.genee.matrix;

import java.util.Collection;

/**
 * Passes every call to the wrapped dataset; subclasses change what they need.
 */
public class DatasetAdapter implements Dataset {
    protected Dataset dataset;

    public DatasetAdapter(Dataset dataset) {
        this.dataset = dataset;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public int getColumnCount() {
        return dataset.getColumnCount();
    }

    public MetadataModel getColumnMetadata() {
        return dataset.getColumnMetadata();
    }

    public String getName() {
        return dataset.getName();
    }

    public Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getObjectValue(rowIndex, columnIndex, seriesIndex);
    }

    public Object getProperty(Object key) {
        return dataset.getProperty(key);
    }

    public Collection<Object> getPropertyKeys() {
        return dataset.getPropertyKeys();
    }

    public int getRowCount() {
        return dataset.getRowCount();
    }

    public MetadataModel getRowMetadata() {
        return dataset.getRowMetadata();
    }

    public Class<?> getSeriesClass(int series) {
        return dataset.getSeriesClass(series);
    }

    public int getSeriesCount() {
        return dataset.getSeriesCount();
    }

    public String getSeriesName(int series) {
        return dataset.getSeriesName(series);
    }

    public float getValue(int rowIndex, int columnIndex) {
        return dataset.getValue(rowIndex, columnIndex);
    }

    public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
        return dataset.getValue(rowIndex, columnIndex, seriesIndex);
    }

    public void setName(String name) {
        dataset.setName(name);
    }

    public void setProperty(Object key, Object value) {
        dataset.setProperty(key, value);
    }

    public void setValue(int rowIndex, int columnIndex, float value) {
        dataset.setValue(rowIndex, columnIndex, value);
    }

    public String toString() {
        return getName();
    }
}
