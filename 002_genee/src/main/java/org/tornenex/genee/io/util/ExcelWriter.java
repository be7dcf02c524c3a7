/*
 * Implements DelimWriter by building a single-sheet XSSF workbook in memory and writing it to disk
 * only on close. A cursor of current row, column and cell moves forward as nextRow and nextColumn
 * are called, and each print sets the current cell's value.
 */
package org.tornenex.genee.io.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XSSF Writer, 2007+ Excel files (.xlsx),
 * NOT old Excel 97-2003 (.xls). 
 * 
 */
public class ExcelWriter implements DelimWriter {

	private XSSFWorkbook workbook = new XSSFWorkbook();
	private XSSFSheet sheet = workbook.createSheet();
	
	private int row = 0;
	private int column;
	
	private XSSFCell cell;
	private XSSFRow  currentRow;
	
	private File file;
	
	/**
	 * Starts on row 0 with cell 0 already created, so print works before any nextRow or
	 * nextColumn.
	 */
	public ExcelWriter() {
		nextRow();
	}
	
	@Override
	public void close() throws IOException {
		// init must have been called first, since the target file is set only there.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try {
			workbook.write(os);
		} finally {
			os.close();
		}
	}

	@Override
	public void init(File file) {
		// For example, "out" becomes "out.xlsx" and "out.txt" becomes "out.txt.xlsx".
		if (!file.getName().endsWith(".xlsx")) {
			file = new File(file.getParentFile(), file.getName()+".xlsx");
		}
		this.file = file;
	}

	@Override
	public void nextColumn() {
		// Creates the cell at the current index and then advances, so after nextRow the cursor
		// sits on cell 0 and column holds 1. A second print without nextColumn overwrites the same
		// cell.
		cell = currentRow.createCell(column);
		column++;
	}

	@Override
	public void nextRow() {
		currentRow = sheet.createRow(row++);		
		column = 0;
		nextColumn();
	}

	@Override
	public void print(String s) {
		cell.setCellValue(s);
	}
	
	@Override
	public void print(int i) {
		cell.setCellValue(i);
	}
	
	@Override
	public void print(Object obj) {
		cell.setCellValue(Formatter.toString(obj));
	}

}
