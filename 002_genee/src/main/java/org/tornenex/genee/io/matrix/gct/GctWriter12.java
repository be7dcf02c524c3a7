/*
 * Writes the project's sorted and filtered dataset as GCT 1.2 text: a version line, a rows/columns
 * line, a header line, then one line per row holding its id, a description and the values. Only
 * the first row and column metadata fields, after idFirst moves an id field to the front, plus one
 * description field are written; other metadata is dropped. Every token goes through the settable
 * string converter, which turns objects into text and formats float values.
 */
package org.tornenex.genee.io.matrix.gct;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectWriter;
import org.tornenex.genee.io.util.DefaultStringConverter;
import org.tornenex.genee.io.util.StringConverter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * GCT#1.2 file format writer.
 */
public class GctWriter12 implements ProjectWriter {

    public static final String FORMAT_NAME = "gct#1.2";

    private StringConverter stringConverter = new DefaultStringConverter();


    public String checkFileExtension(String filename) {
        // Case-insensitive: data.GCT is kept as is, while data becomes data.gct.
        if (!filename.toLowerCase().endsWith(".gct")) {
            filename = filename + ".gct";
        }
        return filename;
    }


    public String getFormatName() {
        return FORMAT_NAME;
    }


    /**
     * Set the string converter for tokens in the output file.
     *
     * @param stringConverter The string converter
     */
    public void setStringConverter(StringConverter stringConverter) {
        this.stringConverter = stringConverter;
    }


    public void write(Project project, PrintWriter pw) throws IOException {
        Dataset dataset = project.getSortedFilteredDataset();
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();

        String version = "#1.2";
        pw.print(version);
        pw.print("\n");

        pw.print(rows+"\t"+columns);
        pw.print("\n");

        MetadataModel rowMetadata = GctWriter13.idFirst(dataset.getRowMetadata());
        MetadataModel columnMetadata = GctWriter13.idFirst(dataset.getColumnMetadata());

        String name;
        // Identical id field names give the plain Name header; otherwise the header joins them as
        // row/column, for example gene/sample, which GctReader splits at the last slash to get
        // both names back.
        if (rowMetadata.getColumnName(0).equals(columnMetadata.getColumnName(0))) {
            name = "Name";
        } else {
            name = rowMetadata.getColumnName(0)+"/"+columnMetadata.getColumnName(0);
        }

        pw.print(name);
        pw.print("\t");
        pw.print("Description");

        final Vector columnIds = columnMetadata.get(0);

        for (int j = 0; j < columns; j++) {
            pw.print("\t");
            pw.print(stringConverter.toString(columnIds.getValue(j)));
        }

        // Prefers a field named Description, falls back to the second metadata field, and with
        // only an id field leaves every description cell empty.
        Vector rowDescriptions = rowMetadata.get("Description");

        if(rowDescriptions == null && rowMetadata.getMetadataCount() > 1) {
            //default to the second column
            rowDescriptions = rowMetadata.get(1);
        }

        Vector rowIds = rowMetadata.get(0);

        for (int i = 0; i < rows; i++) {
            pw.print("\n");
            pw.print(stringConverter.toString(rowIds.getValue(i)));
            pw.print("\t");

            // A missing description still leaves the tab before it, so the value columns stay
            // aligned with the header.
            Object rowDescription = rowDescriptions != null ? rowDescriptions.getValue(i) : null;

            if(rowDescription!=null) {
                pw.print(stringConverter.toString(rowDescription));
            }

            for (int j = 0; j < columns; j++) {
                pw.print("\t");
                pw.print(stringConverter.format(dataset.getValue(i, j)));
            }
        }
        pw.print("\n");

    }
}
