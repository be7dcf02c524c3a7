/*
 * Writes a dataset as GCT 1.3 text: a version line, a dimensions line, a header line, one line per
 * extra column metadata field, then one line per data row. write(Dataset) first reorders both
 * metadata models with idFirst so the id field sits at index zero. It then calls writeHeader and
 * writeData with that same row model and flushes. The two public helpers can also be called
 * directly, but they expect models already in that order. The annotation counts in the header
 * exclude the id field, which matches what GctReader uses to find where values start.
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
import org.tornenex.genee.matrix.MetadataModelColumnView;

public class GctWriter13 implements ProjectWriter {

    public static final String FORMAT_NAME = "gct";

    /**
     * Returns a view with pr_id, or failing that id, moved to the front and every other field kept
     * in its original order; for fields [name, id, desc] the order is [1, 0, 2]. When the id is
     * already first or absent, the model itself is returned.
     */
    public static MetadataModel idFirst(MetadataModel model) {
        int idIndex = model.getColumnIndex("pr_id");
        if (idIndex == -1) {
            idIndex = model.getColumnIndex("id");
        }

        if (idIndex > 0) {
            int[] order = new int[model.getMetadataCount()];
            order[0] = idIndex;
            for (int i = 0, j = 1, count = model.getMetadataCount(); i < count; i++) {
                if (i != idIndex) order[j++] = i;
            }
            return new MetadataModelColumnView(model, order);
        } else {
            return model;
        }
    }

    private StringConverter stringConverter = new DefaultStringConverter();

    /**
     * When false, the dimensions line drops the row and column counts and keeps only the two
     * annotation counts.
     */
    private boolean outputDimensions = true;

    public String checkFileExtension(String filename) {
        if (!filename.toLowerCase().endsWith(".gct")) {
            filename = filename + ".gct";
        }
        return filename;
    }


    public String getFormatName() {
        return FORMAT_NAME;
    }


    public boolean isOutputDimensions() {
        return outputDimensions;
    }


    public void setOutputDimensions(boolean outputDimensions) {
        this.outputDimensions = outputDimensions;
    }


    /**
     * Set the string converter for tokens in the output file.
     *
     * @param stringConverter The string converter
     */
    public GctWriter13 setStringConverter(StringConverter stringConverter) {
        this.stringConverter = stringConverter;
        // Returning this lets calls be chained.
        return this;
    }


    /*
     * Write GCT#1.3 file.
     */
    public void write(Dataset dataset, PrintWriter pw) {
        MetadataModel rowMetadata = idFirst(dataset.getRowMetadata());
        MetadataModel columnMetadata = idFirst(dataset.getColumnMetadata());

        writeHeader(rowMetadata, columnMetadata, pw);

        writeData(dataset, rowMetadata, pw);

        pw.flush();
    }


    public void write(Project project, PrintWriter pw) throws IOException {
        Dataset dataset = project.getSortedFilteredDataset();
        write(dataset, pw);
    }


    public void writeData(Dataset dataset, MetadataModel rowMetadata, PrintWriter pw) {
        final int ncols = dataset.getColumnCount();

        final int rowMetadataCount = rowMetadata.getMetadataCount();

        final int rows = dataset.getRowCount();
        for (int i = 0; i < rows; i++) {
            // Each row starts with all its row metadata values, id first; a null value leaves an
            // empty cell between tabs.
            for (int rowMetadataIndex = 0; rowMetadataIndex < rowMetadataCount; rowMetadataIndex++) {
                if (rowMetadataIndex > 0) pw.print("\t");
                Object value = rowMetadata.getValue(i, rowMetadataIndex);
                if(value != null)
                    pw.print(stringConverter.toString(value));
            }
            for (int j = 0; j < ncols; j++) {
                pw.print("\t");
                pw.print(stringConverter.format(dataset.getValue(i, j)));
            }
            pw.println();
        }
    }


    public void writeHeader(MetadataModel rowMetadata, MetadataModel columnMetadata, PrintWriter pw) {
        final int rows = rowMetadata.getItemCount();
        final int ncols = columnMetadata.getItemCount();

        String version = "#1.3";

        pw.print(version);
        pw.println();

        final int rowMetadataCount = rowMetadata.getMetadataCount();

        if (outputDimensions) {
            pw.print(rows + "\t" + ncols + "\t");
        }
        // One field on each side is the id, hence minus one; row fields id, name and desc with
        // only an id column field give 2 and 0.
        pw.print((rowMetadataCount - 1) + "\t" + (columnMetadata.getMetadataCount() - 1));
        pw.println();

        for (int i = 0; i < rowMetadataCount; i++) {
            if (i > 0) pw.print("\t");

            String name = rowMetadata.getColumnName(i);
            // Only the first header cell carries both id names, as row/column, and only when they
            // differ.
            if (i == 0 && !name.equals(columnMetadata.getColumnName(0))) {
                name += "/" + columnMetadata.getColumnName(0);
            }
            pw.print(name);
        }

        for (int j = 0; j < ncols; j++) {
            pw.print("\t");
            pw.print(stringConverter.toString(columnMetadata.getValue(j, 0)));
        }
        pw.println();

        final int metadataSize = columnMetadata.getMetadataCount();
        for (int columnMetadataIndex = 1; columnMetadataIndex < metadataSize; columnMetadataIndex++) {
            pw.print(columnMetadata.getColumnName(columnMetadataIndex));
            // Starts at 1 because the field name fills the id column; every row annotation column
            // after it gets na.
            for (int i = 1; i < rowMetadataCount; i++) {
                pw.print("\t");
                pw.print("na");
            }
            for (int j = 0; j < ncols; j++) {
                pw.print("\t");
                Object value = columnMetadata.getValue(j, columnMetadataIndex);
                if(value != null)
                    pw.print(stringConverter.toString(value));
            }
            pw.println();
        }
    }

}
