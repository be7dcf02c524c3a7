package org.tornenex.genee.clustering.hierarchical.algorithm;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectWriter;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetConstants;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;

/**
 * Writes the sorted, filtered dataset as a clustered data table (cdt): a header "GID? ID NAME
 * GWEIGHT samples...", an "AID" line when the columns have array ids, an "EWEIGHT" line, then one
 * line per row. The GID column is written when the rows have gene ids. Missing values are empty
 * cells.
 */
public class CdtWriter implements ProjectWriter {

    public String checkFileExtension(String filename) {
        if (!filename.toLowerCase().endsWith(".cdt")) {
            filename += ".cdt";
        }
        return filename;
    }

    public String getFormatName() {
        return "cdt";
    }

    public void write(Project project, PrintWriter pw) throws IOException {
        Dataset dataset = project.getSortedFilteredDataset();
        MetadataModel rowMetadata = dataset.getRowMetadata();
        Vector geneIds = rowMetadata.get(DatasetConstants.GENE_ID_ROW_METADATA_KEY);
        Vector arrayIds = dataset.getColumnMetadata().get(DatasetConstants.ARRAY_ID_COLUMN_METADATA_KEY);
        Vector rowIds = rowMetadata.getMetadataCount() > 0 ? rowMetadata.get(0) : null;
        Vector names = rowMetadata.get("Description");
        if (names == null) {
            names = rowIds;
        }
        Vector columnIds = dataset.getColumnMetadata().getMetadataCount() > 0 ? dataset.getColumnMetadata().get(0) : null;
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();
        String lead = geneIds != null ? "\t\t\t" : "\t\t";

        if (geneIds != null) {
            pw.print("GID\t");
        }
        pw.print("ID\tNAME\tGWEIGHT");
        for (int j = 0; j < columns; j++) {
            pw.print('\t');
            pw.print(columnIds != null ? Formatter.toString(columnIds.getValue(j)) : String.valueOf(j + 1));
        }
        pw.println();
        if (arrayIds != null) {
            pw.print("AID" + lead);
            for (int j = 0; j < columns; j++) {
                pw.print('\t');
                pw.print(Formatter.toString(arrayIds.getValue(j)));
            }
            pw.println();
        }
        pw.print("EWEIGHT" + lead);
        for (int j = 0; j < columns; j++) {
            pw.print("\t1");
        }
        pw.println();
        for (int i = 0; i < rows; i++) {
            if (geneIds != null) {
                pw.print(Formatter.toString(geneIds.getValue(i)));
                pw.print('\t');
            }
            pw.print(rowIds != null ? Formatter.toString(rowIds.getValue(i)) : String.valueOf(i + 1));
            pw.print('\t');
            pw.print(names != null ? Formatter.toString(names.getValue(i)) : "");
            pw.print("\t1");
            for (int j = 0; j < columns; j++) {
                pw.print('\t');
                float value = dataset.getValue(i, j);
                if (!Float.isNaN(value)) {
                    pw.print(value);
                }
            }
            pw.println();
        }
        pw.flush();
    }
}
