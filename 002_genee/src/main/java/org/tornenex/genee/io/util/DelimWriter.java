package org.tornenex.genee.io.util;

import java.io.File;
import java.io.IOException;

/**
 * A cursor-style table writer. Each print fills the current cell, and nextColumn and nextRow move
 * the cursor. Call init before close.
 */
public interface DelimWriter {

	/**
	 * Closes file and writes if streaming.
	 * 
	 */
	public void close() throws IOException;
	
	/**
	 * Inits output stream and opens file for some delim writers.
	 * 
	 * @param file
	 * @throws IOException
	 */
	public void init(File file) throws IOException;
	
	/**
	 * Go to next column.
	 * 
	 */
	public void nextColumn();
	
	/**
	 * Go to next row, first column.
	 * 
	 */
	public void nextRow();
	
	/**
	 * Print obj to text. See Formatter.toString().
	 * 
	 * @param obj
	 */
	public void print(Object obj);	
	
	/**
	 * Print text.
	 * 
	 * @param s
	 */
	public void print(String s);
	
	/**
	 * Print int.
	 * 
	 * @param i
	 */
	public void print(int i);	
	
}
