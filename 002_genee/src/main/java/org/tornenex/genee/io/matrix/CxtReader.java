/*
 * Reads a tab-separated file of probe id, float value and call character into a one-column dataset
 * whose single column is named after the file. readComments reads the leading lines and collects
 * "#key: value" lines until it reaches the exact column header line. read then parses each
 * remaining line that is neither blank nor a comment as a data row. The calls are stored as a
 * second Character series next to the float values, and the collected comments become dataset
 * properties.
 */
package org.tornenex.genee.io.matrix;

import gnu.trove.list.array.TCharArrayList;
import gnu.trove.list.array.TFloatArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Classes implementing the ProjectReader interface must be thread safe.  If a class maintains state it is ultimately
 * dependent on not mutating that state.  In other words, maintaining state in an instance variable will probably
 * cause problems.
 */
public class CxtReader implements ProjectReader {

    public CxtReader() { }

    @Override
    public List<String> getFileSuffixes() {
        return Arrays.asList("cxt");
    }

    @Override
    public String getFormatName() {
        return "cxt";
    }


    /**
     * Reads lines from br, so it must run before the data rows are read. If the header line is
     * never found, it reads to the end, and read then builds an empty dataset.
     */
    public Map<String, String> readComments(BufferedReader br) throws IOException {
        Map<String, String> comments = new HashMap<>();
        String line;
        while ((line = br.readLine()) != null) {
            if (line.startsWith("#")) {
                int colon = line.indexOf(':');
                if (colon != -1) {
                    // For "# Chip Type: X", the key is "Chip Type" and the value is "X"; a
                    // repeated key keeps its last value.
                    comments.put(line.substring(1, colon).trim(), line.substring(colon + 1).trim());
                }
            } else if (line.equals("NAME\tMAS5\tPCALLS")) {
                break;
            }
        }
        return comments;
    }

    @Override
    public Project read(String file) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)));
            Map<String, String> comments = readComments(br);

            String s;
            // This array is reused for every line, and each line needs at least three
            // tab-separated fields.
            String[] tokens = new String[3];
            List<String> probeIdsList = new ArrayList<>();
            TFloatArrayList valuesList = new TFloatArrayList();
            TCharArrayList callsList = new TCharArrayList();
            while ((s = br.readLine()) != null) {
                if (s.startsWith("#") || s.equals("")) {
                    continue;
                }
                IOUtil.split(s, tokens, '\t');
                probeIdsList.add(tokens[0].trim());
                valuesList.add(ParserHelper.parseFloat(tokens[1]));
                String call = tokens[2];
                // Only the first character of the call field is kept.
                callsList.add(call.charAt(0));
            }
            // The row count is known only after every line has been buffered in the lists, which
            // is why the dataset is filled in a second pass.
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(file, valuesList.size(), 1);
            Vector ids = dataset.getRowMetadata().add("id", String.class);
            // the one column is the file's sample, named by the file
            dataset.getColumnMetadata().add("id", String.class).setValue(0, IOUtil.getName(file));
            int callsIndex = dataset.addSeries("A-P calls", Character.class);
            for (int i = 0, nrows = dataset.getRowCount(); i < nrows; i++) {
                dataset.setValue(i, 0, valuesList.getQuick(i));
                dataset.setObjectValue(i, 0, callsList.getQuick(i), callsIndex);
                ids.setValue(i, probeIdsList.get(i));
            }
            for (String key : comments.keySet()) {
                dataset.setProperty(key, comments.get(key));
            }
            return new DefaultProject(dataset);
        } finally {
            // The reader is closed in finally, so it is released even when parsing throws.
            if (br != null) {
                br.close();
            }
        }
    }

}
