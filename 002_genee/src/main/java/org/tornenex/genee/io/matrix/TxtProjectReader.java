/*
 * Reads a tab-separated text matrix into a project. The first line is the header. The first
 * dataColumnStart columns of each row are read as text metadata, and the remaining columns as
 * float values. The values go into a row-major list dataset. Header names after the metadata
 * columns become column ids. Metadata column 0 becomes the row "id" field, and any further
 * metadata columns become fields named by their headers.
 */
package org.tornenex.genee.io.matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.RowMajorListDataset;
import org.tornenex.genee.matrix.Vector;

public class TxtProjectReader  implements ProjectReader {
    /**
     * The number of leading text columns. It must be at least 1, because column 0 supplies the row
     * ids.
     */
    private int dataColumnStart = 1;

    public int getDataColumnStart() {
        return dataColumnStart;
    }

    @Override
    public List<String> getFileSuffixes() {
        return Arrays.asList("txt");
    }

    @Override
    public String getFormatName() {
        return "txt";
    }

    @Override
    public Project read(String file) throws IOException {

        BufferedReader br = null;
        try {
            br = IOUtil.getBufferedReader(file);

            String s;

            // The header line is trimmed before it is split, and its width sets the number of data
            // columns for every row.
            s = br.readLine().trim();
            String[] header = s.split("\t");

            // With the header "id\tdesc\tA\tB" and dataColumnStart 2, ncols is 2. A and B become
            // column ids, and "desc" becomes a row metadata field.
            final int ncols = header.length - dataColumnStart;
            final List<float[]> matrix = new ArrayList<float[]>();
            // There is one list per metadata column, and each gets one entry per data row, in file
            // order.
            final List<List<String>> arrayOfRowArrays = new ArrayList<List<String>>();

            for (int i = 0; i < dataColumnStart; i++) {
                arrayOfRowArrays.add(new ArrayList<String>());
            }

            // One token buffer, sized to the header, is reused for every line.
            String[] tokens = new String[header.length];
            while ((s = br.readLine()) != null) {
                s = s.trim();
                if (s.equals("")) {
                    continue;   // skip empty lines
                }
                IOUtil.split(s, tokens, '\t');

                if (s != "") {
                    float[] array = new float[ncols];
                    matrix.add(array);
                    // Metadata and values are added together for each row, so index n in every
                    // metadata list matches row n of the matrix.
                    for (int j = 0; j < dataColumnStart; j++) {
                        arrayOfRowArrays.get(j).add(new String(tokens[j]));
                    }
                    for (int j = dataColumnStart; j < ncols + dataColumnStart; j++) {
                        String token = tokens[j];
                        array[j - dataColumnStart] = ParserHelper.parseFloatNaN(token);
                    }
                }
            }

            // The dataset takes its name from the file and its shape from the rows collected.
            Dataset dataset = new RowMajorListDataset(IOUtil.getName(file), matrix);

            Vector columnIds = dataset.getColumnMetadata().add("id", String.class);

            int i = 0;
            int j = dataColumnStart;
            while (i < ncols) {
                columnIds.setValue(i, new String(header[j]));
                i++;
                j++;
            }

            // The row id field is always named "id". The header name of column 0 is not used.
            Vector rowIdVector = dataset.getRowMetadata().add("id", String.class);
            for (int rowIndex = 0; rowIndex < rowIdVector.size(); rowIndex++)  {
                rowIdVector.setValue(rowIndex, arrayOfRowArrays.get(0).get(rowIndex));
            }

            // Fields start at index 1 because column 0 has already become the id field.
            for (int metadataIndex = 1; metadataIndex < dataColumnStart; metadataIndex++) {
               Vector v = dataset.getRowMetadata().add(header[metadataIndex], String.class);
                for (int rowIndex = 0; rowIndex < v.size(); rowIndex++)  {
                    v.setValue(rowIndex, arrayOfRowArrays.get(metadataIndex).get(rowIndex));
                }
            }

            return new DefaultProject(dataset);

        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Returns this so calls can be chained. It must be set before read is called, because read
     * uses it to split each line.
     */
    public TxtProjectReader setDataColumnStart(int dataColumnStart) {
        this.dataColumnStart = dataColumnStart;
        return this;
    }
}
