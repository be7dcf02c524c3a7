package org.tornenex.genee.io.csv;

import au.com.bytecode.opencsv.CSVReader;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

/**
 * String table keyed by row name and column index, loaded from xls, zip or delimited text.
 */
public class AnnotationFile {
	
	private String fileName;
	private String[] columnNames;
	private Map<String, Integer> rowNameToRowNumber;
	private List<String> rowNames;
	private List<String[]> values;

	
	public AnnotationFile(String file) throws IOException {
		this(file, false, null);
	}
	
	public AnnotationFile(String file, 
			              boolean readAllLines,
			              String[] colNames) throws IOException {
		
		fileName = IOUtil.getBaseFileName(file);
		
		// This test runs before the zip test. Excel input ignores readAllLines and colNames and
		// always loads every row and column.
		if (file.toLowerCase().endsWith("xls")) {
			ExcelReader reader = new ExcelReader(file, new Array2DContentHandler());
			init(((Array2DContentHandler)reader.getContentHandler()).getData());
			return;
		}
		
		Reader r;
		if (file.toLowerCase().endsWith(".zip")) {
			ZipInputStream zis = new ZipInputStream(IOUtil.getInputStream(file));
			// Only the first zip entry is read.
			zis.getNextEntry();
			r = new InputStreamReader(zis);
		} else {
			r = new InputStreamReader(IOUtil.getInputStream(file));
		}
		init(r, colNames, readAllLines);
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int index) {
		return columnNames[index];
	}
	
	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	public int getRowCount() {
		return values.size();
	}
	
	public int getRowIndex(String rowName) {
		Integer index = rowNameToRowNumber.get(rowName);
		// Unknown row names give -1.
		return (index != null ? index : -1);
	}
	
	public String getRowName(int row) {
		return rowNames.get(row);
	}
	
	public String getParameterValue(int row, int column) {
		String[] rowArray = values.get(row);
		// Rows may be shorter than the column count; missing cells read as null.
		return (column < rowArray.length ? rowArray[column] : null);
	}
	
	/**
	 * @param rowName
	 * @param column
	 * @return value
	 */
	public String getParameterValue(String rowName, int column) {
		if (!rowNameToRowNumber.containsKey(rowName)) {
			return null;
		}
		return getParameterValue(rowNameToRowNumber.get(rowName), column);
	}
	
	/**
	 * Initializes this AnnotationFile instance using a string[][]
	 *  
	 * @param data
	 */
	private void init(String[][] data) {
		// the first row and column label the columns and rows
		String[] headerRow = data[0];
		
		// skip the first element
		columnNames = new String[headerRow.length-1];
		System.arraycopy(headerRow, 1, columnNames, 0, headerRow.length-1);

		rowNameToRowNumber = new HashMap<String, Integer>();
		values = new ArrayList<String[]>();
		rowNames = new  ArrayList<String>(); 
		
		// keep row name mapping
		int rows = data.length;
		for (int i=1; i<rows; ++i) {
			String probe = data[i][0];
			String[] row = data[i];
			
			// skip first element
			String[] dest = new String[row.length-1];
			System.arraycopy(row, 1, dest, 0, row.length-1);
			// Each source row is released once copied, so the table is not held twice.
			data[i] = null;
			
			values.add(dest);
			// With duplicate row names, the map keeps the later row while rowNames lists both.
			rowNameToRowNumber.put(probe, rowNames.size());
			rowNames.add(probe);
		}  		
	}
	
	/**
	 * Initializes this AnnotationFile instance using the
	 * specified Reader. If colNames is null, reading all
	 * columns from the file. 
	 * 
	 * @param r - reader
	 * @param colNames - column names to read from
	 * @param readAllLines - if true, read the entire file
	 * @throws IOException
	 */
	private void init(Reader r, String[] colNames, boolean readAllLines) throws IOException {
				
		// file char
		char delim;
		
		//
		// Determine what kind of beast we are dealing with.
		// At the moment, this class can deal with CSV, GEEL
		// and Illumina formats
		//
		BufferedReader br = new BufferedReader(r, 1048576);
		String header = br.readLine();
		// Lines starting with "#%" or "##" before the header are skipped.
		while (header.startsWith("#%") || header.startsWith("##")) {
			header = br.readLine();
		}
		
		int nlines = -1;
		
		// check for Illumina format
		boolean illumina = false;
		int rowNamesColumnIndex = 0;
		
		if (header.equals("? Illumina, Inc.") || header.startsWith("Illumina")) {
			String s = null; 
			illumina = true;
			delim = '\t';
			// The Illumina preamble is read up to "[Probes]". Its "Number of Probes" value caps
			// how many data rows are read.
			while (!(s = br.readLine()).equals("[Probes]")) {
				if (s.startsWith("Number of Probes")) {
					nlines = Integer.parseInt(s.split("\t")[1]);
				}
			}
			header = br.readLine();
			
		} else { // check for CSV or GEEL format
			// Any tab in the header makes the file tab-delimited; otherwise comma.
			delim = (header.indexOf('\t') != -1 ? '\t' : ',');
		}
		
		String[] headerTokens = header.split("" + delim);
		for (int i=0; i<headerTokens.length; ++i) {
			String col = headerTokens[i];
			if (!col.isEmpty() && col.charAt(0) == '"') {
				// A quoted name loses its first and last characters, e.g. "Gene" in quotes becomes
				// Gene.
				headerTokens[i] = col.substring(1, col.length() - 1);
			}
		}
		
		// if Illumina, determine index of the column that contains the row names
		if (illumina) {
			for (int i=0; i<headerTokens.length; ++i) {
				if (headerTokens[i].equals("Search_Key")) {
					// Without a Search_Key column, column 0 stays the row-name column.
					rowNamesColumnIndex = i;
					break;
				}
			}
		}
		
 		//
		// At this point, we have determined the delimiter.
		// Now let's create an index that maps the non-row-name
		// column names to their indices, allowing for the possibility
		// that the user wants to only read a specified set of columns
		//

		Map<String, Integer> allDataColumnNamesToIdx = new LinkedHashMap<String, Integer>();
		int[] dataColumnIndices = null;
		
		// The row-name column is excluded. A repeated header name keeps one entry pointing at its
		// last index.
		for (int i=0; i<headerTokens.length; ++i){
			if(i !=rowNamesColumnIndex)
				allDataColumnNamesToIdx.put(headerTokens[i], i);
		}

		// Collect the indices of the requested data columns

		if(colNames != null) {
			TIntArrayList tmpIndices = new TIntArrayList ();
			// Columns follow colNames order and unknown names are dropped. If none match, the
			// error below is thrown.
			for(String col : colNames) {
				if(allDataColumnNamesToIdx.containsKey(col)) {
					tmpIndices.add ( allDataColumnNamesToIdx.get(col) );
				}
			}
			dataColumnIndices = tmpIndices.toArray();
		} else {
			dataColumnIndices = new int[allDataColumnNamesToIdx.size()];
			int idx = 0;
			Iterator<String> it = allDataColumnNamesToIdx.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				int val = allDataColumnNamesToIdx.get(key);
				dataColumnIndices[idx++] = val;
			}
		}
					
		// Number of data columns actually in use
		int dataColumnCount = dataColumnIndices.length;

		if(dataColumnCount == 0) 
			throw new IOException("No columns found.");
				
		columnNames = new String[dataColumnCount];
		for(int i=0; i<dataColumnCount; i++) {
			columnNames[i] = headerTokens[dataColumnIndices[i]];
		}
	
		// Only column names are set here; values, rowNames and the row map stay unset.
		if(!readAllLines) {
			br.close();
			return;
		}
		
		// Instantiate the the array that stores the attribute values.
		// If we couldn't extract the number of lines from an Illumina
		// file, just allocate enough space for 100 lines for now and
		// see what happens.
		values = new ArrayList<String[]>(nlines == -1 ? 100 : nlines);		
		
		CSVReader reader = null;
		try {
			reader = new CSVReader(br, delim);
			int linesRead = 0;
			String[] tokens;
			if(nlines < 0) 
				nlines = Integer.MAX_VALUE;
			
			rowNameToRowNumber = new HashMap<String,Integer>();
			rowNames = new ArrayList<String> ();
			
			// The row limit is nlines for Illumina and unlimited otherwise.
			while(((tokens = reader.readNext()) != null) && (linesRead < nlines)) {
				
				// Reduced number of columns to the requested set
				String[] line = new String[dataColumnIndices.length];
				
				String rowName = tokens[rowNamesColumnIndex];
								
				rowNames.add(rowName);
					
				// Row numbers follow read order; a repeated name maps to its last row.
				rowNameToRowNumber.put(rowName, linesRead);
						
				for (int j=0; j<dataColumnCount; j++) {
					int idx = dataColumnIndices[j];
					// Cells past a short row's end stay null.
					if (idx < tokens.length) {
						line[j] = tokens[idx];
					}
				}	
				
				values.add(line);
				linesRead++;
			}
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException ioe ) {}
			}
		}
    }
}
