/*
 * Loads spreadsheet columns into a MetadataModel through the ExcelReaderContentHandler callbacks,
 * matching rows by one key column. init decides which spreadsheet columns are used and where each
 * one lands in metadataColumnNames. value buffers the current row's cells, and each nextRow
 * flushes that buffer through addRowValues. Cells buffered while rowIndex is 0 become column
 * names, and that same nextRow creates one String vector per name. Cells of later rows are copied
 * to every metadata row listed under the row's key, and end flushes the last row and may convert
 * the new columns' classes.
 */
package org.tornenex.genee.io.excel;

import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.category.VectorColorModel;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class AddToMetadataContentHandler implements
		ExcelReaderContentHandler {
	private VectorColorModel colorModel;
	private Map<Integer, String> columnIndexToValue = new HashMap<Integer, String>();
	private boolean convertClass;
	private int[] headerColumnIndices;
	/**
	 * Maps a spreadsheet column index to its position in headerColumnIndices and
	 * metadataColumnNames; it is built in init, so init must run before color, nextRow or end.
	 */
	private Map<Integer, Integer> headerColumnIndexToMetadataColumnNameIndex;
	private String key;
	private int keyColumnIndex=0;
	/**
	 * Key cell text to the metadata row indices that receive that spreadsheet row's values; one
	 * key may list several rows.
	 */
	private Map<String, TIntArrayList> keyToIndices;
	private MetadataModel metadata;
	/**
	 * Model column index for each entry of metadataColumnNames, filled once the header row has
	 * been flushed.
	 */
	private int[] metadataColumnIndices;
	private String[] metadataColumnNames;
	/**
	 * -1 before the first nextRow, and 0 while the header row's cells are being buffered.
	 */
	private int rowIndex=-1;
	private boolean rows;

	/**
	 * 
	 * @param metadata
	 * @param colorModel
	 * @param headerColumnIndices the indices of the columns to add to metadata. If null then all columns other than keyColumnIndex are included
	 * @param keyToIndices
	 * @param rows
	 * @param convertClass
	 * @param keyColumnIndex
	 */
	public AddToMetadataContentHandler(MetadataModel metadata, VectorColorModel colorModel, int[] headerColumnIndices, Map<String, TIntArrayList> keyToIndices, boolean rows, boolean convertClass, int keyColumnIndex) {
		this.headerColumnIndices=headerColumnIndices;
		this.metadata = metadata;
		this.colorModel = colorModel;
		this.keyToIndices = keyToIndices;
		this.rows = rows;
		this.convertClass = convertClass;
		this.keyColumnIndex=keyColumnIndex;
	}
	
	public AddToMetadataContentHandler(MetadataModel metadata, VectorColorModel colorModel, int[] headerColumnIndices, Map<String, TIntArrayList> keyToIndices, boolean rows, int keyColumnIndex) {
		this(metadata, colorModel, headerColumnIndices, keyToIndices, rows, true, keyColumnIndex);
	}
	
	public AddToMetadataContentHandler(MetadataModel metadata, VectorColorModel colorModel, int[] headerColumnIndices, Map<String, TIntArrayList> keyToIndices, boolean rows) {
		this(metadata, colorModel, headerColumnIndices, keyToIndices, rows, true, 0);
	}

	@Override
	public void color(int columnIndex, String value, Color color) {
		// Cells from columns outside headerColumnIndices get no color.
		Integer tmp=headerColumnIndexToMetadataColumnNameIndex.get(columnIndex);
		if(tmp==null) {
			return;
		}
		columnIndex=tmp;
		String columnName = metadataColumnNames[columnIndex];
		int metadataColumnIndex = metadata.getColumnIndex(columnName);
		// A name the model lacks (index -1) or a null color model leaves the colors untouched.
		if(metadataColumnIndex!=-1 && colorModel!=null) {
			Vector v = metadata.get(metadataColumnIndex);
			colorModel.setMappedValue(v, value, color);
		}
	}

	@Override
	public void end() {
		// No nextRow follows the last row, so its buffered cells are written here.
		addRowValues();

		// metadataColumnIndices stays null if no header row was ever flushed, and then conversion
		// is skipped.
		if(convertClass && metadataColumnIndices!=null) {
			for(int columnIndex: metadataColumnIndices) {
				MetadataUtil.maybeConvertMetadataClass(metadata, colorModel, true, columnIndex, rows);
			}
		}
	}

	public Collection<String> getMetadataColumnNames() {
		return Arrays.asList(metadataColumnNames);
	}

	@Override
	public void init(int rows, int columns) {
		// Example: with 4 columns and keyColumnIndex 0 this gives [1, 2, 3], mapped below as 1→0,
		// 2→1 and 3→2.
		if(headerColumnIndices==null) {
			TIntArrayList tmp = new TIntArrayList();
			for(int i=0; i<columns; i++) {
				if(i!=keyColumnIndex) {
					tmp.add(i);
				}
			}
			headerColumnIndices=tmp.toArray();
		}

		headerColumnIndexToMetadataColumnNameIndex = new HashMap<Integer, Integer>();
		int length = headerColumnIndices.length;

		for(int i=0; i<length; i++) {
			headerColumnIndexToMetadataColumnNameIndex.put(headerColumnIndices[i], i);
		}

		// addRowValues fills the names from the header row; a slot whose header cell never arrives
		// stays null.
		metadataColumnNames=new String[headerColumnIndices.length];
	}


	@Override
	public boolean nextRow() {
		addRowValues();

		// Runs once, right after the header cells have been flushed into metadataColumnNames.
		if(rowIndex==0) {
			metadataColumnIndices = new int[metadataColumnNames.length];

			for(int j=0; j<metadataColumnNames.length; j++) {
				if(rows) {
					// With fewer than 20 columns, MetadataUtil's row or column helper adds each
					// vector; with 20 or more, each vector is added directly and given the Tooltip
					// Visible property.
					if(metadataColumnNames.length<20) {
						MetadataUtil.addRowVector(metadata, metadataColumnNames[j], String.class);
					} else {
						Vector v = metadata.add(metadataColumnNames[j], String.class);	
						v.setProperty("Tooltip Visible", true);				
					}
				} else {
					if(metadataColumnNames.length<20) {
						MetadataUtil.addColumnVector(metadata, metadataColumnNames[j], String.class);
					} else {
						Vector v = metadata.add(metadataColumnNames[j], String.class);	
						v.setProperty("Tooltip Visible", true);
					}
				}
			}
			// Indices are looked up by name only after all adds, so a name the model did not keep
			// stops the load with a RuntimeException.
			for(int j=0; j<metadataColumnNames.length; j++) {
				int index = metadata.getColumnIndex(metadataColumnNames[j]);
				if(index==-1) throw new RuntimeException();
				metadataColumnIndices[j] = index;
			}

		} 

		rowIndex++;
		return true;
	}

	@Override
	public void value(int columnIndex, String s) {
		// The key cell is kept apart and only selects the target rows; it is never written as a
		// value.
		if(columnIndex==keyColumnIndex) {
			key=s;
		} else {
			// A second value for the same column within one row overwrites the first.
			columnIndexToValue.put(columnIndex, s);
		}
	}

	private void addRowValues() {
		for(Integer columnIndex: columnIndexToValue.keySet()) {
			Integer tmp=headerColumnIndexToMetadataColumnNameIndex.get(columnIndex);
			if(tmp==null) {
				// column not selected for metadata
				continue;
			}
			String s = columnIndexToValue.get(columnIndex);
			columnIndex= tmp;
			if(rowIndex==0) {
				metadataColumnNames[columnIndex] = s;		
			} else {
				// Rows whose key has no entry in keyToIndices are skipped without notice.
				TIntArrayList indices = keyToIndices.get(key);
				if(indices!=null) {

					int nIndices = indices.size();

					for(int i=0; i<nIndices; i++) {
						metadata.setValue(indices.getQuick(i), metadataColumnIndices[columnIndex], s);
					}
				}
			}
		}
		// Clearing keeps one row's cells from leaking into the next row.
		columnIndexToValue.clear();
	}
}
