package org.tornenex.genee.io.matrix.dchip;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A sample information table: the first column names the sample, the other columns hold its
 * attributes.
 */
public abstract class AbstractSampleInfoFile {

    private List<String> columnNames;
    private Map<String, String[]> sampleToValues = new LinkedHashMap<String, String[]>();

    /**
     * @param columnNames the attribute names (the columns after the sample column)
     */
    protected AbstractSampleInfoFile(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    protected void add(String sample, String[] values) {
        sampleToValues.put(sample, values);
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    /**
     * @return the sample's value in the named column, or null
     */
    public String getValue(String sample, String columnName) {
        String[] values = sampleToValues.get(sample);
        int index = columnNames.indexOf(columnName);
        return values == null || index < 0 || index >= values.length ? null : values[index];
    }
}
