/*
 * Reads an Excel sheet into a ranked list with one entry per data row. The header row fixes the
 * metadata vectors and their types. Each later row then supplies a score, an id and the remaining
 * metadata values, with dose text converted to a number.
 */
package org.tornenex.genee.cmap.rankedlist;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.DefaultMetadataModel;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.rankedlist.DefaultRankedList;

public class CMapWebsiteBuild2ResultsReader {
    /**
     * Row 0 of the sheet holds column names. Column 5 holds scores and column 9 holds ids, which
     * become the first metadata vector. Every other column except column 0 becomes metadata, with
     * "dose", "up" and "down" stored as Float.
     */
    public static DefaultRankedList readCmapResult(String file) throws Exception {
        ExcelReader reader = new ExcelReader(file, new Array2DContentHandler());
        String[][] data = ((Array2DContentHandler)reader.getContentHandler()).getData();

        // Row 0 is the header, so each array has one entry per data row. A sheet with no rows
        // fails here with a negative array size.
        String[] ids = new String[data.length - 1];
        float[] scores = new float[data.length - 1];


        int scoreIndex = 5;
        int idIndex = 9;
        MetadataModel metadata = new DefaultMetadataModel(data.length - 1);
        // The ranked list takes its ids from the first vector.
        metadata.add(data[0][idIndex].trim(), String.class);
        int length = data[0].length;
        // Starting at 1 leaves column 0 out of the metadata entirely.
        for (int j = 1; j < length; j++) {
            if (j == scoreIndex || j == idIndex) {
                continue;
            }
            // The trimmed name is written back into the header row so that the lookups by name in
            // the row loop match the names registered here.
            data[0][j] = data[0][j].trim();
            String columnName = data[0][j];
            if (columnName.equals("dose") || columnName.equals("up") || columnName.equals("down")) {
                metadata.add(columnName, Float.class);
            } else {
                metadata.add(columnName, String.class);
            }
        }

        int rowCount = data.length;
        for (int i = 1; i < rowCount; i++) {
            String[] array = data[i];

            scores[i - 1] = ParserHelper.parseFloat(array[scoreIndex]);

            String id = array[idIndex];

            ids[i - 1] = id;
            // Vector 0 is the id vector added first above.
            metadata.setValue(i - 1, 0, id);

            int cols = data[0].length;
            for (int j = 1; j < cols; j++) {
                if (j == scoreIndex || j == idIndex) { // score and id columns are not metadata
                    continue;
                }
                String columnName = data[0][j];

                // "nM" and "mM" are tested before a bare "M" because both contain M. For example,
                // "10 nM" becomes 10 × 0.001 = 0.01 and "2 mM" becomes 2000. Any other text
                // containing M is parsed with the M removed and no scaling.
                if (columnName.equals("dose")) {
                    String text = array[j];
                    float mult = 1.0f;
                    if (text.contains("nM")) {
                        text = text.replace("nM", "").trim();
                        mult = 0.001f;
                    } else if (text.contains("mM")) {
                        mult = 1000.0f;
                        text = text.replace("mM", "").trim();
                    } else if (text.contains("M")) {
                        text = text.replace("M", "").trim();
                    } else {
                        // Dose text with no M in it aborts the whole read.
                        throw new RuntimeException();
                    }
                    metadata.setValue(i - 1, columnName, mult * ParserHelper.parseFloat(text));
                } else if (columnName.equals("up") || columnName.equals("down")) {
                    metadata.setValue(i - 1, columnName, ParserHelper.parseFloat(array[j]));
                } else {
                    metadata.setValue(i - 1, columnName, array[j]);
                }
            }
        }

        // Scores stay in sheet row order, paired with metadata rows by index.
        return new DefaultRankedList(IOUtil.getName(file), scores, metadata);
    }
}
