package org.tornenex.genee.matrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Name, metadata, properties and object series of a dataset. Series 0 is the float matrix itself:
 * it carries the dataset's name and the class Float. Further series hold one object per cell.
 */
public abstract class AbstractDataset implements Dataset {
    protected String name;
    protected MetadataModel rowMetadata;
    protected MetadataModel columnMetadata;
    private Map<Object, Object> properties = new HashMap<Object, Object>();
    private List<String> seriesNames = new ArrayList<String>();
    private List<Class<?>> seriesClasses = new ArrayList<Class<?>>();
    private List<Object[][]> seriesValues = new ArrayList<Object[][]>();

    public AbstractDataset(String name, MetadataModel rowMetadata, MetadataModel columnMetadata) {
        this.name = name;
        this.rowMetadata = rowMetadata;
        this.columnMetadata = columnMetadata;
    }

    /**
     * Adds an object series, or returns the index of the series that has the name already.
     *
     * @return the index of the series
     */
    public int addSeries(String name, Class<?> c) {
        int count = getSeriesCount();
        for (int i = 0; i < count; i++) {
            if (getSeriesName(i).equals(name)) {
                return i;
            }
        }
        seriesNames.add(name);
        seriesClasses.add(c);
        seriesValues.add(new Object[getRowCount()][getColumnCount()]);
        return count;
    }

    public MetadataModel getColumnMetadata() {
        return columnMetadata;
    }

    public String getName() {
        return name;
    }

    public Object getObjectValue(int rowIndex, int columnIndex, int seriesIndex) {
        return seriesIndex == 0 ? (Object) getValue(rowIndex, columnIndex)
                : seriesValues.get(seriesIndex - 1)[rowIndex][columnIndex];
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public Collection<Object> getPropertyKeys() {
        return properties.keySet();
    }

    public MetadataModel getRowMetadata() {
        return rowMetadata;
    }

    public Class<?> getSeriesClass(int series) {
        return series == 0 ? Float.class : seriesClasses.get(series - 1);
    }

    public int getSeriesCount() {
        return seriesNames.size() + 1;
    }

    public String getSeriesName(int series) {
        return series == 0 ? getName() : seriesNames.get(series - 1);
    }

    /**
     * A value of an object series that is not a number reads as NaN.
     */
    public float getValue(int rowIndex, int columnIndex, int seriesIndex) {
        if (seriesIndex == 0) {
            return getValue(rowIndex, columnIndex);
        }
        Object value = getObjectValue(rowIndex, columnIndex, seriesIndex);
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    public void setColumnMetadata(MetadataModel columnMetadata) {
        this.columnMetadata = columnMetadata;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A value for series 0 is stored as a float: a number's value, else NaN.
     */
    public void setObjectValue(int rowIndex, int columnIndex, Object value, int seriesIndex) {
        if (seriesIndex == 0) {
            setValue(rowIndex, columnIndex, value instanceof Number ? ((Number) value).floatValue() : Float.NaN);
        } else {
            seriesValues.get(seriesIndex - 1)[rowIndex][columnIndex] = value;
        }
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public void setRowMetadata(MetadataModel rowMetadata) {
        this.rowMetadata = rowMetadata;
    }

    public String toString() {
        return name;
    }
}
