package org.tornenex.genee.heatmap.menu.file;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a String[][] indexed [row][column]. Rows shorter than the first row read null in
 * the missing cells.
 */
public class StringTableModel extends AbstractTableModel {
    private String[][] data;

    public StringTableModel(String[][] data) {
        this.data = data;
    }

    public int getColumnCount() {
        return data.length == 0 ? 0 : data[0].length;
    }

    public int getRowCount() {
        return data.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        String[] row = data[rowIndex];
        return columnIndex < row.length ? row[columnIndex] : null;
    }
}
