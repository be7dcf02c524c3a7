/*
 * Reads a GEO series matrix text file into a Dataset whose rows are probes and whose columns are
 * samples. One pass over the lines before the table-begin marker collects sample titles, source
 * names, characteristics lines and selected series header values. The table is then read row by
 * row, and its first line names the sample columns. Afterwards the series values become dataset
 * properties and the sample lines become column metadata vectors. With getDataMatrix false, no
 * data rows are read and a zero-row dataset with column metadata is returned.
 */
package org.tornenex.genee.io.geo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Parser for files recieved from GEO, known as "Series Matrix" files.
 */
public class GEOSeriesMatrixParser {

    /**
     * Series header lines copied into dataset properties, keyed without the leading '!'. A key
     * that occurs on several lines gets its values joined by newlines.
     */
    private static final String[] BANG_LINES = {
        "!Series_platform_id",
        "!Series_platform_taxid",
        "!Series_pubmed_id",
        "!Series_title",
        "!Series_overall_design",
        "!Series_summary",
        "!Series_last_update_date",
        "!Series_submission_date"
    };

    /**
     * Throws IllegalArgumentException when the table-begin marker is missing and the matrix is
     * requested, and IOException when the table holds no data rows.
     */
    public static Dataset read(File file, boolean getDataMatrix) throws IOException {
        BufferedReader br = null;
        Map<String, String> bangLines = new HashMap<String, String>();
        try {

            br = IOUtil.getBufferedReader(file);
            boolean foundSeriesMatrixTableBegin = false;
            String line;
            String[] sampleSourceName = null;
            String[] sampleTitle = null;
            List<String[]> sampleCharacteristics = new ArrayList<String[]>();

            while ((line = br.readLine()) != null) {
                if(line.startsWith("!Sample_title")) {
                    sampleTitle = line.split("\t");
                }
                else if(line.startsWith("!Sample_source_name_ch1")) {
                    sampleSourceName = line.split("\t");
                }
                else if(line.startsWith("!Sample_characteristics_ch1")) {
                    String[] tokens = line.split("\t");
                    sampleCharacteristics.add(tokens);
                }
                else if(line.startsWith("!series_matrix_table_begin")) {
                    foundSeriesMatrixTableBegin = true;
                    break;
                }

                else {
                    for (String bangLine : BANG_LINES) {
                        if (line.startsWith(bangLine)) {
                            // Rebinds only the loop variable, so BANG_LINES itself is left
                            // unchanged.
                            bangLine = bangLine.substring(1);

                            String existing = bangLines.get(bangLine);
                            // Only the second tab-separated cell is kept, so "!Series_title\t\"My
                            // study\"" stores "My study"; further cells are ignored.
                            String val = dequote(line.split("\t")[1].trim());

                            if(existing == null) {
                                bangLines.put(bangLine, val);
                            }
                            else {
                                bangLines.put(bangLine, existing + "\n" + val);
                            }
                        }
                    }
                }
            }

            if(!foundSeriesMatrixTableBegin && getDataMatrix) {
                throw new IllegalArgumentException("series matrix not found");
            }

            // The first cell labels the ID column and the rest are sample IDs, so ncols is one
            // less than the header length.
            String[] header = br.readLine().split("\t");

            String[] tokens = new String[header.length];

            int ncols = header.length - 1;

            RowMajorArray2DDataset dataset;

            if(getDataMatrix) {

                List<float[]> dataArray = new ArrayList<float[]>();
                List<String> rowIdsList = new ArrayList<String>();

                // Reads until the end marker line. Each row's tokens[0] is the probe ID, and the
                // cells from index 1 on become floats through parseFloatNaN.
                while (!(line = br.readLine()).equals("!series_matrix_table_end")) {
                    IOUtil.split(line, tokens, '\t');

                    float[] row = new float[ncols];
                    for (int j = 0; j < ncols; j++) {
                        row[j] = ParserHelper.parseFloatNaN(tokens[j + 1]);
                    }

                    String id = tokens[0];
                    // Strips the surrounding quotes, so "\"1007_s_at\"" becomes "1007_s_at".
                    if(id.charAt(0) == '"') {
                        id = id.substring(1, id.length() - 1);
                    }

                    rowIdsList.add(id);

                    dataArray.add(row);
                }

                if(dataArray.size() == 0) {
                    throw new IOException("No data rows found");
                }

                float[][] data = new float[dataArray.size()][];
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    data[i] = dataArray.get(i);
                }

                dataset = new RowMajorArray2DDataset(IOUtil.getBaseFileName(file), data);

                Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
                int rowCount = data.length;
                for (int i = 0; i < rowCount; i++) {
                    rowIds.setValue(i, rowIdsList.get(i));
                }
            }
            else {
                dataset = new RowMajorArray2DDataset(IOUtil.getBaseFileName(file), 0, ncols);
            }

            for (String key : bangLines.keySet()) {
                String lines = bangLines.get(key);
                dataset.setProperty(key, lines);
            }



            String seriesPlatform = (String)dataset.getProperty("Series_platform_id");
            // Repeated platform lines were joined with "\n" above, so more than one piece means
            // the file lists several platforms.
            String[] seriesPlatforms = seriesPlatform != null ? seriesPlatform.split("\n") : new String[0];

            if(seriesPlatforms.length > 1) {
                // If the series matrix file contains more than one platform id we
                // take the platform id from the file name

                String fileName = file.getName();
                int dash = fileName.indexOf('-');
                int underscore = fileName.indexOf('_');
                // Takes the text between the first '-' and the first '_' of the file name:
                // "GSE123-GPL570_series_matrix.txt" has dash 6 and underscore 13, giving "GPL570".
                seriesPlatform = fileName.substring(dash + 1, underscore);
                dataset.setProperty("Series_platform_id", seriesPlatform);
            }

            // Column IDs come from the table header. Title and source-name vectors come from their
            // header lines, which list one cell per sample after the label cell.
            addColumnVector(dataset, "id", header);

            if(sampleTitle != null) {
                addColumnVector(dataset, "Title", sampleTitle);
            }
            if(sampleSourceName != null) {
                addColumnVector(dataset, "Source Name", sampleSourceName);
            }

            for (String[] ch : sampleCharacteristics) {

                if(ch.length == 0) continue;

                // ch[0] is the line label, so ch[1] is the first sample's cell and supplies the
                // vector name: "\"age: 45\"" names the vector "age".
                String name = dequote(ch[1]);

                int cIndex = name.indexOf(':');
                if(cIndex != -1) {
                    // Swapping one character for another keeps the length, so cIndex still marks
                    // the colon; createUniqueName keeps repeated category names from clashing.
                    name = name.replace('.', '_');
                    Vector vector = dataset.getColumnMetadata().add(MetadataUtil.createUniqueName(dataset.getColumnMetadata(), name.substring(0, cIndex)), String.class);

                    int length = ch.length;
                    for(int j = 1; j < length; j++) {
                        String t = dequote(ch[j]);

                        int index = t.indexOf(':');
                        if(index != -1) {
                            String value = t.substring(index + 1).trim();
                            // Cell j belongs to sample column j - 1; a cell without a colon leaves
                            // that sample's value unset.
                            vector.setValue(j - 1, value);
                        }
                    }
                }
            }


            return dataset;

        }
        finally {
            if(br != null) br.close();
        }

    }

    /**
     * Reads line[1] through line[ncols], so the array needs at least getColumnCount() + 1 entries;
     * each cell is dequoted.
     */
    private static void addColumnVector(Dataset dataset, String name, String[] line) {
        Vector columnIds = dataset.getColumnMetadata().add(name, String.class);
        int ncols = dataset.getColumnCount();
        for(int j = 0; j < ncols; j++) {
            String id = line[j + 1];
            columnIds.setValue(j, dequote(id));
        }
    }

    private static String dequote(String s) {
        // Drops the first and last characters when the string starts with a quote and has more
        // than one character, so "\"GSM1\"" gives "GSM1".
        if(s.charAt(0) == '"' && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
}
