/*
 * Writes a project's sorted and filtered dataset as RES text. writeHeader prints three header
 * lines: sample ids, sample descriptions, and the row count. write then prints each row on its own
 * line and starts every row with a newline rather than ending it with one. So the output has no
 * trailing newline. Each sample spans two columns, value then call, which is why the header
 * separates samples with double tabs.
 */
package org.tornenex.genee.io.matrix.res;

import java.io.IOException;
import java.io.PrintWriter;

import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectWriter;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * Writes a dataset in RES format: each row holds the description and the id, then for each 
 * sample its value followed by its presence call (empty if there is no "A-P calls" series).
 */
public class ResWriter implements ProjectWriter {
	
	static final String FORMAT_NAME = "res";
	
	@Override
	public String checkFileExtension(final String filename) {
		// Case-insensitive: "a.RES" is kept as is, "a" becomes "a.res".
		if (!filename.toLowerCase().endsWith(".res")) {
			return filename + ".res";
		}
		return filename;
	}
	
	@Override
	public String getFormatName() {
		return FORMAT_NAME;
	}
	
	@Override
	public void write(final Project project, final PrintWriter pw) throws IOException {
		Dataset dataset = project.getSortedFilteredDataset();
		writeHeader(dataset, pw);
		
		int rows = dataset.getRowCount();
		int columns = dataset.getColumnCount();
		// -1 when the dataset has no "A-P calls" series; each call cell is then left empty.
		int callsSeriesIndex = DatasetUtil.getSeriesIndex(dataset, "A-P calls");
		
		Vector rowDescriptions = dataset.getRowMetadata().get("Description");
		// Without a "Description" vector, the second row-metadata vector serves as descriptions,
		// if there is one; otherwise the description cells stay empty.
		if (rowDescriptions == null) {
			if (dataset.getRowMetadata().getMetadataCount() > 1) {
				rowDescriptions = dataset.getRowMetadata().get(1);
			}
		}
		// The first row-metadata vector always supplies the accession column.
		Vector rowIds = dataset.getRowMetadata().get(0);
		
		for (int i=0; i<rows; ++i) {
			// Ends the previous line, the header's row-count line for the first row.
			pw.print("\n");
			Object rowDescription = (rowDescriptions != null) ? rowDescriptions.getValue(i) : null;
			if (rowDescription != null) {
				pw.print(Formatter.toString(rowDescription));
			}
			pw.print("\t");
			pw.print(Formatter.toString(rowIds.getValue(i))); 
			for (int j=0; j<columns; ++j) {
				pw.print("\t");
				pw.print(Formatter.format(dataset.getValue(i, j)));
				pw.print("\t");
				// The call object is printed with its string form, not through Formatter.
				pw.print((callsSeriesIndex != -1) ? dataset.getObjectValue(i, j, callsSeriesIndex) : "");
			}
		}
	}
	
	public void writeHeader(final Dataset data, final PrintWriter pw) throws IOException {
		int rows = data.getRowCount();
		int columns = data.getColumnCount();
		pw.print("Description");
		pw.print("\t");
		pw.print("Accession");
		pw.print("\t");
		Vector columnIds = data.getColumnMetadata().get(0);
		// The first id is printed before the loop so separators go only between samples.
		pw.print(columnIds.getValue(0));
		for (int j=1; j<columns; ++j) {
			pw.print("\t\t");
			pw.print(columnIds.getValue(j));
		}
		pw.print("\n");
		pw.print("\t");
		// Looks up each sample's description by column; a missing "Description" column or a null
		// value prints an empty cell.
		boolean containsColumnDescription = (data.getColumnMetadata().getColumnIndex("Description") != -1);
		String columnDescription = containsColumnDescription ? 
				(String)data.getColumnMetadata().getValue(0, "Description") : "";
		if (columnDescription == null) {
			columnDescription = "";
		}
		pw.print(columnDescription);
		for (int j=1; j<columns; ++j) {
			pw.print("\t\t");
			columnDescription = containsColumnDescription ? 
					(String)data.getColumnMetadata().getValue(j, "Description") : "";
			if (columnDescription == null) {
				columnDescription = "";
			}
			pw.print(columnDescription);
		}
		pw.print("\n");
		// The row count line has no newline; write adds one before each data row. flush pushes the
		// header out.
		pw.print(rows);
		pw.flush();
	}
}
