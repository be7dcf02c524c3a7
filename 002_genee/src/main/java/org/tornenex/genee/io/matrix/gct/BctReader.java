/*
 * Loads a tab-separated matrix that is stored column by column into a project. The stream is read
 * in a fixed order: a row metadata block, then a column metadata block, then one line of floats
 * per column. Both createMetadata calls must therefore run before the value loop. The item count
 * of each metadata block sizes the value array.
 */
package org.tornenex.genee.io.matrix.gct;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.ColumnMajorArray2DDataset;
import org.tornenex.genee.matrix.DefaultMetadataModel;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;

/**
 * Reader for the BCT file format.
 */
public class BctReader implements ProjectReader {

    public List<String> getFileSuffixes() {
        return Arrays.asList("bct");
    }


    public String getFormatName() {
        return "bct";
    }


    public Project read(String file) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            // Order matters: the first block describes rows and the second describes columns.
            MetadataModel rowMetadata = createMetadata(br);
            MetadataModel columnMetadata = createMetadata(br);

            int nrows = rowMetadata.getItemCount();
            int ncols = columnMetadata.getItemCount();

            // Indexed [column][row] because each following line holds one column's values; with 3
            // rows and 2 columns, two lines of three numbers each are read.
            float[][] array = new float[ncols][nrows];
            String[] tokens = new String[nrows];

            for (int j = 0; j < ncols; j++) {
                // The token array is reused across lines, and only its first nrows entries are
                // read.
                IOUtil.split(br.readLine(), tokens, '\t');
                for (int i = 0; i < nrows; i++) {
                    // A non-numeric value escapes as NumberFormatException, not IOException.
                    array[j][i] = Float.parseFloat(tokens[i]);
                }
            }

            return new DefaultProject(new ColumnMajorArray2DDataset(file, rowMetadata, columnMetadata, array));
        }
        finally {
            if (br != null) {
                br.close();
            }
        }
    }


    private MetadataModel createMetadata(BufferedReader br) throws IOException {
        // A block begins with its item count, then a line of field names, then one tab-separated
        // line per item; for count 2, header id and name, and lines a x and b y, the result is
        // field id = [a, b] and name = [x, y].
        int nrows = Integer.parseInt(br.readLine());
        String[] rowHeaders = IOUtil.split(br.readLine());

        MetadataModel rowMetadata = new DefaultMetadataModel(nrows);

        for (String rowHeader : rowHeaders) {
            MetadataUtil.addRowVector(rowMetadata, rowHeader, String.class);
        }

        String[] tokens = new String[rowHeaders.length];

        for (int i = 0; i < nrows; i++) {
            IOUtil.split(br.readLine(), tokens, '\t');
            int n = rowHeaders.length;
            for (int j = 0; j < n; j++) {
                // Field j takes column j of the line, and item i is the line's position in the
                // block.
                rowMetadata.get(j).setValue(i, tokens[j]);
            }
        }

        return rowMetadata;
    }
}
