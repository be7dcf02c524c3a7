/*
 * Writes a project's sorted and filtered dataset as one tab-separated line per cell, which is a
 * long layout. Each line holds the cell's series values, then the metadata of its row, then the
 * metadata of its column. A header line names these fields in the same order. While it writes,
 * missing values print as "Null", and the formatter's earlier setting is restored afterwards.
 */
package org.tornenex.genee.io.matrix;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

public class TableauProjectWriter implements org.tornenex.genee.io.matrix.ProjectWriter {
    private boolean rowMajorOrder = true;
    public static final String FORMAT_NAME = "Tableau";

	/**
	 * The check ignores case and keeps names ending in .txt, .tab or .tsv. Any other name gets
	 * ".tsv" appended, so "out.csv" becomes "out.csv.tsv".
	 */
	@Override
	public String checkFileExtension(String filename) {
        String ext = filename.toLowerCase();

        if (!(ext.endsWith(".txt") || ext.endsWith(".tab") || ext.endsWith(".tsv"))) {
            filename += ".tsv";
        }

        return filename;
	}

	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}
	
	@Override
	public void write(Project project, PrintWriter pw) throws IOException {
		// The NaN text is global Formatter state. The old value is saved so the finally block can
		// put it back even if writing fails, which keeps "Null" out of other writers' output.
		final String na = Formatter.getNaN();
        Formatter.setNaN("Null");
        try {
            Dataset dataset = project.getSortedFilteredDataset();

            // The flag starts as true and nothing shown changes it, so the dataset is written
            // without transposing.
            if (!rowMajorOrder) {
                 dataset = DatasetUtil.transposeView(dataset);
            }

            final int seriesCount = dataset.getSeriesCount();
            final int rowCount = dataset.getRowCount();

            for (int i = 0; i < seriesCount; i++) {
                if (i>0) pw.print("\t");
                pw.print(dataset.getSeriesName(i));
            }
            final int rowMetadataCount = dataset.getRowMetadata().getMetadataCount();
            for (int i = 0; i < rowMetadataCount; i++) {
                pw.print("\t");
                pw.print(dataset.getRowMetadata().getColumnName(i));
            }
            final int columnMetadataCount = dataset.getColumnMetadata().getMetadataCount();
            for (int i = 0; i < columnMetadataCount; i++) {
                pw.print("\t");
                pw.print(dataset.getColumnMetadata().getColumnName(i));
            }
            pw.println();
            // A dataset with 2 rows, 3 columns and 1 series gives 6 data lines after the header.
            for (int i = 0; i < rowCount; i++) {

                final int columnCount = dataset.getColumnCount();                
                for (int j = 0; j < columnCount ; j++) {
                    final int valueSeriesCount = dataset.getSeriesCount();
                    for (int k = 0; k < valueSeriesCount; k++) {
                        if (k>0) pw.print ("\t");
                        // Series values for one cell go first, matching the order of the series
                        // names in the header.
                        pw.print(Formatter.toString(dataset.getObjectValue(i, j, k)));
                    }

                    final int rowFieldCount = dataset.getRowMetadata().getMetadataCount();
                    for (int k = 0; k < rowFieldCount; k++) {
                        pw.print("\t");
                        pw.print(Formatter.toString(dataset.getRowMetadata().getValue(i, k)));
                    }
                    final int columnFieldCount  = dataset.getColumnMetadata().getMetadataCount();
                    for (int k = 0; k < columnFieldCount ; k++) {
                        pw.print("\t");
                        pw.print(Formatter.toString(dataset.getColumnMetadata().getValue(j, k)));
                    }

                    pw.println();
                }
             }
        } finally {
            Formatter.setNaN(na);
        }
	}
}
