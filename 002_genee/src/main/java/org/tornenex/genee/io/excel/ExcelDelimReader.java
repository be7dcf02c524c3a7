/*
 * Exposes the first sheet of an Excel workbook through DelimLineReader, one spreadsheet row per
 * nextRow. The constructor opens the stream, loads the workbook and measures the sheet, and it
 * closes the stream if any of those steps fails. The column count comes from the row at
 * skipHeaderLines, trimmed of trailing columns whose cell there is empty. The row count comes from
 * the sheet's last row. getValue reads from the row fetched by the latest nextRow.
 */
package org.tornenex.genee.io.excel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.tornenex.genee.io.util.IOUtil;

public class ExcelDelimReader implements DelimLineReader {

	private int columns;
	private InputStream is;
	private Row row;
	private int rowIndex=-1;
	private int rows;
	private Sheet sheet;
	private int skipHeaderLines;

	public ExcelDelimReader(final String file, int skipHeaderLines) throws IOException, InvalidFormatException {
		this.skipHeaderLines=skipHeaderLines;
		// The first nextRow lands on the header row: skipHeaderLines 2 gives rowIndex 1, so
		// reading starts at row 2; negative values are clamped so reading starts at row 0.
		rowIndex=skipHeaderLines-1;
		if(rowIndex<-1) {
			rowIndex=-1;
		}
		is = IOUtil.getInputStream(file);
		boolean opened=false;
		try {
			sheet = getSheet(0, file);
			getSheetInfo();
			opened=true;
		} finally {
			if(!opened) {
				close();
			}
		}
	}

	@Override
	public void close() {
		if(is!=null) {
			try {
				is.close();
			} catch (IOException e) {}
		}
		// After close, getValue returns "" because row is null.
		sheet=null;
		row=null;
	}

	@Override
	public int getColumnCount() {
		return columns;
	}
	
	@Override
	public String getValue(int column) {
		Cell cell = row!=null? row.getCell(column): null;
		String txt = ExcelReader.getStringCellValue(cell);

		// Null cell text reads as the empty string.
		return txt!=null? new String(txt): "";
	}
	
	@Override
	public boolean nextRow() {
		
		// Rows run up to getLastRowNum inclusive; past that, false is returned and row keeps the
		// last row read.
		rowIndex++;
		if(rowIndex<rows) {
			row = sheet.getRow(rowIndex);			
			return true;
		}

		return false;
	}
	
	private Sheet getSheet(Object sheetIndexOrName, String file) throws IOException, InvalidFormatException {
		Workbook workbook=null;
		if(file!=null) {
			// The extension picks the POI workbook type, and any other name falls back to
			// WorkbookFactory to detect the format.
			if(file.toLowerCase().endsWith(".xlsx")) {
				workbook = new XSSFWorkbook(OPCPackage.open(is));
			} else if(file.toLowerCase().endsWith(".xls")) {
				workbook = new HSSFWorkbook(is);
			}
		}

		if(workbook==null) {
			workbook = WorkbookFactory.create(is);
		}

		Sheet sheet;
		if(sheetIndexOrName instanceof Integer) {
			sheet = workbook.getSheetAt((Integer) sheetIndexOrName);
		} else {
			sheet = workbook.getSheet((String) sheetIndexOrName);
		}
		return sheet;
	}
	
	private void getSheetInfo() {
		
		
		Row row = sheet.getRow(skipHeaderLines);
		// Starts from the header row's width; the loop below drops columns from the right while
		// their header cell text is empty and stops at the first non-empty one.
		columns = row.getLastCellNum()+1;
		
		int c;
		
		for(c=columns-1; c>=0; c--) {
			
			boolean nonNull=false;
			
			int rows = sheet.getLastRowNum()+1;
			
			for(int r=0; r<rows; r++) {
				Cell cell = row.getCell(c);

				String txt = ExcelReader.getStringCellValue(cell);

				if(txt!=null && !"".equals(txt)) {
					nonNull=true;
					break;
				}				
			}
			
			if(nonNull) {
				break;
			}
			
			columns--;
		}
		
		// Rows are counted from sheet row 0, so the bound in nextRow includes the skipped header
		// lines.
		this.rows = sheet.getLastRowNum()+1;
	}

}
