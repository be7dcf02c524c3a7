/*
 * Writes a project's sorted, filtered dataset as tab-separated text. The first line is a header of
 * ID, NAME and the column ids, and each following line holds a row id, its description and its
 * cell values. write calls writeHeader first. Each row then starts with its own newline, so the
 * header line needs no trailing newline. Both methods wrap the same stream in separate
 * PrintWriters and flush them, so the header bytes reach the stream before any row.
 */
package org.tornenex.genee.io.matrix.stanford;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

public class StanfordTxtWriter {
    private String format = "txt";

    /**
     * The check ignores case, so "data.TXT" is kept as it is while "data" becomes "data.txt".
     */
    public String checkFileExtension(String filename) {
        if (!filename.toLowerCase().endsWith("." + format)) {
            filename += "." + format;
        }
        return filename;
    }

    public String getFormatName() {
        return format;
    }

    public void write(Project project, OutputStream os) {
        Dataset dataset = project.getSortedFilteredDataset();
        writeHeader(dataset, os);
        PrintWriter out = new PrintWriter(os);
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();
        for (int i = 0; i < rows; i++) {
            out.println();
            out.print(dataset.getRowMetadata().getValue(i, 0));  // ID
            out.print("\t");
            // Rows without a Description are written with an empty cell so that the value columns
            // stay aligned under the header.
            String rowDescription = (String)dataset.getRowMetadata().getValue(i, "Description");
            if (rowDescription == null) {
                rowDescription="";
            }
            out.print(rowDescription);
            for (int j = 0; j < columns; j++) {
                out.print("\t");
                float value = dataset.getValue(i, j);
                // missing values are written as empty cells
                out.print(Float.isNaN(value) ? "" : value);
            }
            
        }
        // Ends the last row; with zero rows the output is the header followed by a single newline.
        out.println();
        out.flush();
    }

    public void writeHeader(Dataset dataset, OutputStream os) {
        PrintWriter out = new PrintWriter(os);
        int columns = dataset.getColumnCount();
        out.print("ID");
        out.print("\t");
        out.print("NAME");
        Vector columnIds = dataset.getColumnMetadata().get(0);
        for (int j = 0; j < columns; j++) {
            out.print("\t");
            out.print(columnIds.getValue(j));
        }
        out.flush();
    }

}
