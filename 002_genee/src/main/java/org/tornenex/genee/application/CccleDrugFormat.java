/*
 * Reads a spreadsheet whose first row is a header, first column a cell line, second a drug and
 * later columns metric values, and rewrites it as a tab-separated matrix with one row per cell
 * line and one column per drug-metric pair. Values go into a map keyed by cell and combined column
 * name, while sorted sets gather the distinct row and column labels.
 */
package org.tornenex.genee.application;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Identifier;

public class CccleDrugFormat {
	public static void main(String[] args) throws IOException {
		String[][] data = ((Array2DContentHandler) new ExcelReader("C:\\Users\\someuser\\Documents\\datasets\\ccle.xlsx", new Array2DContentHandler()).getContentHandler()).getData();

		Set<String> cells = new TreeSet<String>();
		Set<String> drugs = new TreeSet<String>();
		Map<Identifier, Float> cellDrugMetricToValue = new HashMap<Identifier, Float>();

		final int drugColumn = 1;
		final int cellColumn = 0;
		final String[] header = data[0];

		List<String> metrics = new ArrayList<String>();
		for (int i = 2; i < header.length; i++) {
			metrics.add(header[i]);
		}

		// Starts at 1 to skip the header row.
		for (int i = 1; i < data.length; i++) {
			String[] row = data[i];

			String cell = row[cellColumn];
			String baseDrug = row[drugColumn];

			// each drug/metric pair becomes its own output column
			for (int k = 2; k < row.length; k++) {
				// For example, drug "X" under header "IC50" becomes column "X IC50".
				String drug = baseDrug + " " + header[k];
				drugs.add(drug);
				cellDrugMetricToValue.put(new Identifier<>(cell, drug), ParserHelper.parseFloatNaN(row[k]));
			}

			cells.add(cell);
		}

		PrintWriter pw = new PrintWriter("C:\\Users\\someuser\\Documents\\datasets\\ccle-drugs-formatted.tsv");
		pw.print("Id");
		
		// The sets are sorted, so header columns and every row's fields follow the same
		// alphabetical order.
		String[] drugArray = drugs.toArray(new String[0]);
		String[] cellArray = cells.toArray(new String[0]);
		
		for (String drug: drugArray) {
			pw.print("\t");
			pw.print(drug);
		}
		pw.println();
		

		for (int i = 0; i < cellArray.length; i++) {
			String cell = cellArray[i];
			pw.print(cell);
			
			for (int j = 0; j < drugArray.length; j++) {
				// The tab is printed before the lookup, so a missing value leaves an empty field
				// and the later columns stay aligned.
				pw.print("\t");
				String drug = drugArray[j];
				Float val = cellDrugMetricToValue.get(new Identifier<>(cell, drug));
				if (val != null) pw.print(val);
			}
			pw.println();
		}
		pw.close();
	}
}
