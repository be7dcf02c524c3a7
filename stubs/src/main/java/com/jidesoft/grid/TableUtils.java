/*
 * Stand-in for JIDE's commercial com.jidesoft.grid.TableUtils (not in jide-oss): sizing columns to
 * their content, and saving and restoring the column order and widths of a table as text.
 */
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils {

    private TableUtils() {
    }

    /**
     * Sets each column to the width of its widest cell (and header when asked), returning the
     * widths.
     */
    public static int[] autoResizeAllColumns(JTable table, boolean includeHeader) {
        int[] widths = new int[table.getColumnCount()];
        for (int j = 0; j < table.getColumnCount(); j++) {
            int width = 20;
            TableColumn column = table.getColumnModel().getColumn(j);
            if (includeHeader && table.getTableHeader() != null) {
                TableCellRenderer r = column.getHeaderRenderer() != null ? column.getHeaderRenderer()
                        : table.getTableHeader().getDefaultRenderer();
                Component c = r.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, j);
                width = Math.max(width, c.getPreferredSize().width + 4);
            }
            for (int i = 0; i < table.getRowCount(); i++) {
                Component c = table.prepareRenderer(table.getCellRenderer(i, j), i, j);
                if (c != null) {
                    width = Math.max(width, c.getPreferredSize().width + 4);
                }
            }
            column.setPreferredWidth(width);
            widths[j] = width;
        }
        return widths;
    }

    /**
     * The order (by name) and widths of the columns, as "name=width" separated by tabs.
     */
    public static String getTablePreferenceByName(JTable table) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < table.getColumnCount(); j++) {
            TableColumn column = table.getColumnModel().getColumn(j);
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(column.getHeaderValue()).append('=').append(column.getWidth());
        }
        return sb.toString();
    }

    /**
     * Restores the widths and order written by getTablePreferenceByName; unknown names are skipped.
     */
    public static void setTablePreferenceByName(JTable table, String preference) {
        if (preference == null || preference.length() == 0) {
            return;
        }
        String[] entries = preference.split("\t");
        int target = 0;
        for (String entry : entries) {
            int eq = entry.lastIndexOf('=');
            if (eq == -1) {
                continue;
            }
            String name = entry.substring(0, eq);
            for (int j = 0; j < table.getColumnCount(); j++) {
                TableColumn column = table.getColumnModel().getColumn(j);
                if (name.equals(String.valueOf(column.getHeaderValue()))) {
                    try {
                        column.setPreferredWidth(Integer.parseInt(entry.substring(eq + 1)));
                    } catch (NumberFormatException e) {
                        // keeps its width
                    }
                    if (j != target && target < table.getColumnCount()) {
                        table.moveColumn(j, target);
                    }
                    target++;
                    break;
                }
            }
        }
    }
}
