package org.tornenex.genee.io.luminex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import au.com.bytecode.opencsv.CSVReader;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reads a Luminex xPONENT csv export, the layout LuminexCsvWriter writes: a preamble of "key",
 * "value" lines, then sections that start with "DataType:","name", a header "Location","Sample",
 * analytes..., and one line per well up to a blank line. A section becomes a dataset with one row
 * per well (row fields Location and Sample) and one column per analyte; empty cells are NaN.
 */
public class LuminexCsvParser {
    private Dataset dataset;

    public LuminexCsvParser(String file, String dataType) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            String[] tokens;
            while ((tokens = next(br)) != null) {
                if (tokens.length > 1 && tokens[0].equals("DataType:") && tokens[1].equals(dataType)) {
                    break;
                }
            }
            if (tokens == null) {
                throw new IOException("DataType " + dataType + " not found in " + file + ".");
            }
            String[] header = next(br);
            List<String[]> lines = new ArrayList<String[]>();
            while ((tokens = next(br)) != null && !(tokens.length == 1 && tokens[0].trim().equals(""))) {
                lines.add(tokens);
            }
            int ncols = header.length - 2;
            RowMajorArray2DDataset d = new RowMajorArray2DDataset(dataType, lines.size(), ncols);
            Vector columnIds = MetadataUtil.addRowVector(d.getColumnMetadata(), "id", String.class);
            for (int j = 0; j < ncols; j++) {
                columnIds.setValue(j, header[j + 2]);
            }
            Vector location = MetadataUtil.addRowVector(d.getRowMetadata(), header[0], String.class);
            Vector sample = MetadataUtil.addRowVector(d.getRowMetadata(), header[1], String.class);
            for (int i = 0; i < lines.size(); i++) {
                String[] line = lines.get(i);
                location.setValue(i, line[0]);
                sample.setValue(i, line.length > 1 ? line[1] : null);
                for (int j = 0; j < ncols; j++) {
                    d.setValue(i, j, j + 2 < line.length ? ParserHelper.parseFloatNaN(line[j + 2].trim()) : Float.NaN);
                }
            }
            dataset = d;
        } finally {
            br.close();
        }
    }

    public Dataset getDataset() {
        return dataset;
    }

    /**
     * The preamble before the first section: the first value of each "key","value" line by key.
     */
    public static Map<String, String> getMetadata(String file) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            String[] tokens;
            while ((tokens = next(br)) != null && !tokens[0].equals("DataType:")) {
                if (tokens.length > 1 && !map.containsKey(tokens[0])) {
                    map.put(tokens[0], tokens[1]);
                }
            }
        } finally {
            br.close();
        }
        return map;
    }

    private static String[] next(BufferedReader br) throws IOException {
        String s = br.readLine();
        if (s == null) {
            return null;
        }
        String[] tokens = new CSVReader(new StringReader(s)).readNext();
        return tokens == null ? new String[] { "" } : tokens;
    }
}
