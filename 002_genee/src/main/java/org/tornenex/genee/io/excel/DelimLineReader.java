/*
 * Reads a delimited table row by row, one cell at a time.
 */
package org.tornenex.genee.io.excel;

public interface DelimLineReader {
	int getColumnCount();
	boolean nextRow();
	String getValue(int column);
	void close();
}
