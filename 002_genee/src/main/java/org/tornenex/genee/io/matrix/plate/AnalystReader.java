/*
 * Reads a tab-separated plate-reader export that may hold several plates into a list of datasets.
 * The file's first line is skipped. Each plate is preceded by five metadata lines, then parsed by
 * readPlate. Plates get the names 1, 2, ... in order and a File property holding the path. Reading
 * stops when readPlate finds end of file or an empty line where a plate's first row should be.
 */
package org.tornenex.genee.io.matrix.plate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.PlateUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class AnalystReader {
	
	public List<Dataset> read(final String file) throws IOException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			
			Dataset dataset = null;
			List<Dataset> datasets = new ArrayList<Dataset>();
			int plateNumber = 1;
			
			br.readLine();	// skip first line
			
			do {
				for (int i=0; i<5; ++i) {
					br.readLine();	// skip some metadata
				}
				dataset = readPlate(br);
				if (dataset != null) {
					dataset.setName(String.valueOf(plateNumber++));
					dataset.setProperty("File", file);
					datasets.add(dataset);	
				}
			}
			while (dataset != null);
			
			return datasets;
		}
		finally {
			if (br != null)
				br.close();
		}
	}
	
	/**
	 * Reads one plate; returns null when its first row is missing or empty.
	 */
	private Dataset readPlate(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line == null || "".equals(line)) {
			return null;
		}
		String[] tokens = IOUtil.split(line);
		// The first row fixes the plate width; every later row must split into the same count.
		int columns = tokens.length;
		List<float[]> floatList = new ArrayList<float[]>();
		floatList.add(toFloat(tokens));
		
		while ( (line = br.readLine()) != null) {
			if ("".equals(line)) {	
				break;	// end of plate, maybe start of a new one
			}
			int numTokens = IOUtil.split(line, tokens, '\t');
			// The mismatched line is already consumed and is dropped, so the next call of read
			// skips five lines after it.
			if (numTokens != columns) {
				break;	// end of plate, start of a new one
			}
			floatList.add(toFloat(tokens));
		}
		
		float[][] array = new float[floatList.size()][];
		int length = array.length;
		for (int i=0; i<length; ++i) {
			array[i] = floatList.get(i);
		}
		RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("", array);
		// Column ids are 1-based: column 0 gets id 1.
		Vector columnIds = dataset.getColumnMetadata().add("id", Integer.class);
		for (int i=0; i<columns; ++i) {
			columnIds.setValue(i, i+1);
		}
		Vector rowIds = dataset.getRowMetadata().add("id", String.class);
		int nrows = array.length;
		for (int i=0; i<nrows; ++i) {
			// Row ids come from the zero-based row index via PlateUtil.
			rowIds.setValue(i, PlateUtil.convertRowIndexToString(i));
		}
		
		return dataset;
	}
	
	/**
	 * Manual run against a fixed local file; the result is discarded.
	 */
	public static void main(final String[] args) throws IOException {
		AnalystReader reader = new AnalystReader();
		reader.read("/Users/user/Downloads/rawfilesfromanalyst/022811 MLPCN stauro.txt");
	}
	
	
	private static float[] toFloat(final String[] tokens) {
		int columns = tokens.length;
		float[] array = new float[columns];
		for (int i=0; i<columns; ++i) {
			array[i] = ParserHelper.parseFloatNaN(tokens[i]);
		}
		return array;
	}
}
