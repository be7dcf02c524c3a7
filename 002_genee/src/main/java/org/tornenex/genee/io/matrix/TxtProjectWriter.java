/*
 * Writes a project's sorted and filtered dataset as a tab-separated matrix. When there is exactly
 * one row field and one column field, writeSimple gives a plain grid with an "id" header.
 * Otherwise, column metadata is written as header lines above a line of row-field names, followed
 * by one line per data row. In both layouts, metadata values are written with Formatter.toString,
 * a null value becomes an empty cell, and data values are written with Formatter.format.
 */
package org.tornenex.genee.io.matrix;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

public class TxtProjectWriter implements ProjectWriter {
    /**
     * Names ending in one of these, ignoring case, are kept as they are. Any other name gets
     * ".txt" appended.
     */
    private static final String[] EXTENSIONS = { ".txt", ".tab", ".xls", ".xlsx"};

    @Override
    public String checkFileExtension(String filename) {
        boolean ok = false;
        String name = filename.toLowerCase();

        for (String ext : EXTENSIONS) {
            if (name.endsWith(ext)) {
                ok = true;
                break;
            }
        }

        if (!ok) {
            filename += ".txt";
        }

        return filename;
    }
    
    @Override
    public String getFormatName() {
        return "txt";
    }

    @Override
    public void write(final Project project, PrintWriter pw) throws IOException {
        final Dataset dataset = project.getSortedFilteredDataset();
        MetadataModel columnMetadata = dataset.getColumnMetadata();
        MetadataModel rowMetadata =  dataset.getRowMetadata();

        // The simple layout is used only when each axis has exactly one metadata field, which is
        // normally the id. Every other count, including zero, takes the full layout.
        if (columnMetadata.getMetadataCount() == 1 &&
                rowMetadata.getMetadataCount() == 1) {
            writeSimple(project, pw);
            return;
        } else {
        // Column metadata
            final int columnMetadataCount = columnMetadata.getMetadataCount();            
            for (int metadataIndex = 0; metadataIndex < columnMetadataCount; metadataIndex++) {
                // Padding with one tab fewer than the number of row fields puts the column field's
                // name in the last row-metadata column, so its values line up with the data
                // columns. With 2 row fields and 3 columns, a line reads "\tname\tv1\tv2\tv3".
                final int separatorCount = rowMetadata.getMetadataCount()-1;
                for (int separatorIndex = 0; separatorIndex < separatorCount; separatorIndex++) {
                    pw.print("\t");
                }
                pw.print(columnMetadata.getColumnName(metadataIndex));

                int cols = dataset.getColumnCount();
                for (int j = 0; j < cols; j++) {
                    Object obj = columnMetadata.getValue(j, metadataIndex);
                    pw.print("\t");
                    if (obj != null) {
                        pw.print(Formatter.toString(obj));
                    }
                }
                pw.println();
            }

            final int rowMetadataCount = rowMetadata.getMetadataCount();
            // This line names only the row fields. Nothing is written above the data columns here,
            // because the column header lines above already label them.
            for (int metadataIndex = 0; metadataIndex < rowMetadataCount; metadataIndex++)   {
                if (metadataIndex > 0) pw.print("\t");
                pw.print(rowMetadata.getColumnName(metadataIndex));
            }
            pw.println();
        }

        int nrows = dataset.getRowCount();
        // Each data line starts with the row's metadata values in field order, followed by one
        // value per column.
        for (int i = 0; i < nrows; i++) {
            final int metadataCountInRow = rowMetadata.getMetadataCount();

            for (int metadataIndex = 0; metadataIndex < metadataCountInRow; metadataIndex++) {
                if (metadataIndex > 0) pw.print("\t");

                Object obj = rowMetadata.getValue(i, metadataIndex);
                if (obj != null) {
                    pw.print(Formatter.toString(obj));
                }
            }
            int ncols = dataset.getColumnCount();
            for (int j = 0; j < ncols; j++) {
                pw.print("\t");
                pw.print(Formatter.format(dataset.getValue(i,j)));
            }
            pw.println();
        }
    }

    /**
     * The names of the single fields are not written. The header cell is always "id", followed by
     * each column's id.
     */
    private void writeSimple(Project project, PrintWriter pw) throws IOException {
        final Dataset dataset = project.getSortedFilteredDataset();
        pw.print("id");
        Vector columnIds = dataset.getColumnMetadata().get(0);
        int cols = dataset.getColumnCount();
        for (int j = 0; j < cols; j++) {
            Object obj = columnIds.getValue(j);
            pw.print("\t");
            if (obj != null) {
                pw.print(Formatter.toString(obj));
            }
        }
        pw.println();

        // Each line has the row id, or an empty cell if it is null, followed by the row's values
        // separated by tabs.
        Vector rowIds = dataset.getRowMetadata().get(0);
        final int nrows = dataset.getRowCount();
        for (int i = 0; i < nrows; i++) {
            Object id = rowIds.getValue(i);
            if (id != null) {
                pw.print(Formatter.toString(id) );
            }
            int ncols = dataset.getColumnCount();
            for (int j = 0; j < ncols; j++) {
                pw.print("\t");
                pw.print(Formatter.format(dataset.getValue(i,j)));
            }
            pw.println();
        }
    }

}
