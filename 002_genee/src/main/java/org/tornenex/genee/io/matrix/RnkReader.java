/*
 * Reads a two-column, tab-separated list of names and scores into a one-column dataset with one
 * row per line, in file order. The path-based read opens the stream and hands it to the
 * stream-based read, naming both the dataset and its single column after the file.
 */
package org.tornenex.genee.io.matrix;

import gnu.trove.list.array.TFloatArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class RnkReader implements ProjectReader {

    /**
     * The same list is returned on every call, and callers cannot change it.
     */
    private List<String> suffixes = Collections.unmodifiableList(Arrays.asList("rnk"));

    @Override
    public List<String> getFileSuffixes() {
        return suffixes;
    }

    @Override
    public String getFormatName() {
        return "rnk";
    }

    @Override
    public Project read(String file) throws IOException {
        InputStream is = null;
        try {
            is = IOUtil.getInputStream(file);
            // The stream is closed here in finally, because the stream-based read does not close
            // it.
            return new DefaultProject(read(IOUtil.getName(file), is));
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public Dataset read(String datasetName, InputStream is) throws IOException {
        // 1 << 20 gives a buffer of 1,048,576 characters.
        BufferedReader br = new BufferedReader(new InputStreamReader(is), 1 << 20);
        List<String> names = new ArrayList<String>();
        TFloatArrayList values = new TFloatArrayList();

        String line;
        String[] tokens = new String[2];
        while ((line = br.readLine()) != null) {
            // The line is trimmed before the comment check, so indented "#" lines are skipped too.
            line = line.trim();
            if (line.startsWith("#")) {
                continue;
            }
            IOUtil.split(line, tokens, '\t');
            names.add(tokens[0]);
            values.add(ParserHelper.parseFloatNaN(tokens[1]));
        }

        // Rows keep the order of the file's lines and are not sorted by score.
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(datasetName, values.size(), 1);
        MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class).setValue(0, datasetName);
        Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
        for (int i = 0, nrows = names.size(); i < nrows; i++) {
            rowIds.setValue(i, names.get(i));
            dataset.setValue(i, 0, values.getQuick(i));
        }
        return dataset;

    }
}
