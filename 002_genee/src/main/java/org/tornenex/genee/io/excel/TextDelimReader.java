/*
 * Reads a delimited text file line by line for DelimLineReader, splitting each line into a reused
 * tokens array. The header line after the skipped lines fixes the column count, and getSeparator
 * picks tab or comma by testing that same line.
 */
package org.tornenex.genee.io.excel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.tornenex.genee.io.util.IOUtil;

public class TextDelimReader implements DelimLineReader {

	private BufferedReader br;
	private int columns;
	private String s;
	private char sep;
	private String[] tokens;

	public TextDelimReader(String file, int skip) throws IOException {
		this(file, skip, getSeparator(file, skip));
	}

	public TextDelimReader(final String file, int skip, char sep) throws IOException {
		br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)), 1024*1024);
		this.sep=sep;

		for(int i=0; i<skip; i++) {
			br.readLine();
		}

		// String.split drops trailing empty fields, so empty header cells at the end of the line
		// are not counted.
		final String[] header = br.readLine().split(String.valueOf(sep));
		columns = header.length;
		tokens = new String[columns];
	}

	@Override
	public void close() {
		if(br!=null) {
			try {
				br.close();
			} catch (IOException e) {}
		}
		tokens = null;
	}

	@Override
	public int getColumnCount() {
		return columns;
	}

	@Override
	public String getValue(int column) {
		// Cells are trimmed of surrounding whitespace.
		return new String(tokens[column].trim());
	}

	@Override
	public boolean nextRow() {

		try {
			s=br.readLine();

			IOUtil.split(s, tokens, sep);

			// End of file returns false, and read errors surface as a RuntimeException.
			return s!=null;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}		
	}

	public static char getSeparator(final String file, int skipHeaderLines) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)), 1024*1024);
			for(int i=0; i<skipHeaderLines; i++) {
				br.readLine();
			}

			String headerLine = br.readLine();
			String[] headerTokens = headerLine.split("\t");
			char sep = '\t';

			// Example: the header "a,b,c" contains no tab, so splitting yields one token and comma
			// is chosen.
			if(headerTokens.length<=1) {
				sep=',';
			}
			return sep;
		} finally {
			if(br!=null) {
				br.close();
			}
		}
	}

}
