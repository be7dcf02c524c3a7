package org.tornenex.genee.io.excel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects only the first row's values, in order, as column names.
 */
public class HeaderContentHandler implements
		ExcelReaderContentHandler {
	private List<String> columnNames;
	private int rowIndex;

	@Override
	public void color(int columnIndex, String value, Color color) {
		//ignore color as nothing to draw. even then would be for one column
	}

	@Override
	public void end() {
		//nothing to do
	}
	
	public List<String> getColumnNames() {
		return columnNames;
	}

	@Override
	public void init(int rows, int numberOfColumns) {
		columnNames = new ArrayList<String>();
		rowIndex = -1;
	}

	@Override
	public boolean nextRow() {
		rowIndex++;
		// Returns true only for the first row, so reading stops after the header.
		return rowIndex >0  ? false : true;
	}

	@Override
	public void value(int columnIndex, String s) {
		columnNames.add(s);
	}
}
