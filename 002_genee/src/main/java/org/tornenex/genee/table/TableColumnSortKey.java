package org.tornenex.genee.table;

import javax.swing.table.TableModel;

import org.tornenex.genee.heatmap.SortOrder;

/**
 * Sorts the rows of a table by the values of one of its columns, named.
 */
public class TableColumnSortKey implements SortKey {

    private final String name;

    private final TableModel model;

    private int columnIndex = -1;

    private SortOrder sortOrder = SortOrder.UNSORTED;

    public TableColumnSortKey(String name, TableModel model) {
        this.name = name;
        this.model = model;
    }

    /**
     * Finds the column by its name; done before values are read.
     */
    public void setColumnIndex() {
        columnIndex = -1;
        for (int j = 0; j < model.getColumnCount(); j++) {
            if (name.equals(model.getColumnName(j))) {
                columnIndex = j;
                break;
            }
        }
    }

    @Override
    public Comparable<?> getValue(int index) {
        if (columnIndex == -1) {
            setColumnIndex();
        }
        Object value = columnIndex == -1 ? null : model.getValueAt(index, columnIndex);
        return value instanceof Comparable ? (Comparable<?>) value : (value == null ? null : value.toString());
    }

    @Override
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TableColumnSortKey && ((TableColumnSortKey) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
