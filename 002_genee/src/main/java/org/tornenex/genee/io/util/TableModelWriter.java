/*
 * Writes a header line of column names, then one line per row, with cells passed through Formatter
 * when they are numbers.
 */
package org.tornenex.genee.io.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.table.TableModel;

/**
 * Responsible for writing a table model as tab-delimited text to an output stream
 */
public class TableModelWriter {

    /**
     * The stream is flushed but never closed, so the caller keeps ownership and can write more to
     * it afterwards.
     */
    public void write(TableModel tableModel, OutputStream os) throws IOException {
        PrintWriter pw = new PrintWriter(os);

        int columns = tableModel.getColumnCount();
        for (int j = 0; j < columns; j++) {
            // A tab goes only before each cell after the first, so three columns give "a\tb\tc"
            // with no trailing tab.
            if (j > 0) {
                pw.print("\t");
            }
            pw.print(tableModel.getColumnName(j));
        }
        pw.println();

        int rows = tableModel.getRowCount();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (j > 0) {
                    pw.print("\t");
                }
                Object value = tableModel.getValueAt(i, j);
                if (value instanceof Number) {
                    value = Formatter.format((Number) value);
                } else if (value == null) {
                    value = "";
                }
                pw.print(value);
            }
            pw.println();
        }

        // Needed because the PrintWriter buffers output and is not closed here; without it rows
        // could stay unwritten.
        pw.flush();
    }
}
