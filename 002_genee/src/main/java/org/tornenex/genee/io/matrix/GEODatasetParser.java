/*
 * Parses a tab-separated dataset file in which a block of "!" and "^" header lines comes before
 * the table. The constructor does all the reading. It takes the row count and the subsets from the
 * header block, where each subset assigns one value of a category to a list of sample ids. It then
 * reads the table header for the column names and, unless headerOnly is set, reads the table rows
 * into a float matrix. createProject turns the collected subsets into one column-metadata vector
 * per category. The reader is closed before the constructor returns, so the object holds only
 * parsed results afterwards.
 */
package org.tornenex.genee.io.matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class GEODatasetParser {

    private BufferedReader br;
    /**
     * Maps each category name to a map from sample id to value. It is filled in the constructor
     * and read by createProject and the getter.
     */
    private Map<String,Map<String,String>> categoryToSampleToValue = new HashMap<>();
    /**
     * Stays null when headerOnly is true, so createProject needs a full parse.
     */
    private RowMajorArray2DDataset dataset;
    private String[] columnNames;

    public GEODatasetParser(String file, boolean headerOnly) throws IOException {
        try {

            int rows = 0;
            Subset subset = null;
            List<Subset> subsets = new ArrayList<Subset>();
            br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                // The loop stops at the table start marker, so the next line read is the table
                // header.
                if (line.startsWith("!dataset_table_begin")) {
                    break;
                }
                if (line.startsWith("!dataset_feature_count")) {
                    // The row count comes from this header line rather than from counting lines,
                    // and the table loop reads exactly this many rows.
                    rows = Integer.parseInt(line.substring(line.indexOf('=') + 1).trim());
                } else if (line.startsWith("^SUBSET")) {
                    // Each "^SUBSET" line starts a new subset, and the subset lines that follow
                    // fill in the most recent one.
                    subset = new Subset();
                    subsets.add(subset);
                } else if (line.startsWith("!subset_sample_id")) {
                    // Sample ids are separated by commas; they are trimmed later, when they are
                    // stored.
                    subset.ids = line.substring(line.indexOf('=') + 1).split(",");
                } else if (line.startsWith("!subset_description")) {
                    subset.value = line.substring(line.indexOf('=') + 1).trim();
                } else if (line.startsWith("!subset_type")) {
                    subset.category = line.substring(line.indexOf('=') + 1).trim();
                }
            }

            for (Subset subsetEntry : subsets) {
                // Subsets that lack ids or a category are skipped.
                if (subsetEntry.ids == null || subsetEntry.category == null) {
                    continue;
                }
                Map<String,String> sampleToValue = categoryToSampleToValue.get(subsetEntry.category);
                if (sampleToValue == null) {
                    sampleToValue = new HashMap<>();
                    categoryToSampleToValue.put(subsetEntry.category, sampleToValue);
                }
                for (String id : subsetEntry.ids) {
                    // If a sample appears in two subsets of the same category, the later subset's
                    // value wins.
                    sampleToValue.put(id.trim(), subsetEntry.value);
                }
            }
            String header = br.readLine();
            String[] headerTokens = IOUtil.split(header);
            // The first two header columns are the row id and a second row annotation, and the
            // rest are sample columns. For a header of 5 tokens, cols is 3.
            int cols = headerTokens.length - 2;
            columnNames = new String[cols];
            for (int j = 0; j < cols; j++) {
                String id = headerTokens[j + 2];
                columnNames[j] = id;
            }
            if (!headerOnly) {
                dataset = new RowMajorArray2DDataset(file, rows, cols);
                Vector ids = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class);
                for (int j = 0; j < cols; j++) {
                    ids.setValue(j, columnNames[j]);
                }
                Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
                // The second header column becomes a row annotation named by its own header text.
                MetadataUtil.addRowVector(dataset.getRowMetadata(), headerTokens[1], String.class);
                String[] tokens = new String[headerTokens.length];
                for (int i = 0; i < rows; i++) {
                    line = br.readLine();
                    IOUtil.split(line, tokens, '\t');
                    rowIds.setValue(i, tokens[0]);
                    dataset.getRowMetadata().setValue(i, headerTokens[1], tokens[1]);
                    for (int j = 0; j < cols; j++) {
                        dataset.setValue(i, j, ParserHelper.parseFloatNaN(tokens[j + 2]));
                    }
                }
            }

        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    public Project createProject() {
        Project project = new DefaultProject(dataset);
        // A sample that is in none of a category's subsets gets null for that category.
        for (String category : categoryToSampleToValue.keySet()) {
            Vector categoryColumn = MetadataUtil.addColumnVector(project.getOriginalDataset().getColumnMetadata(), category, String.class);
            Map<String,String> sampleToValue = categoryToSampleToValue.get(category);
            for (int j = 0, cols = dataset.getColumnCount(); j < cols; j++) {
                String value = sampleToValue.get(columnNames[j]);
                categoryColumn.setValue(j, value);
            }
        }
        return project;
    }

    public Map<String, Map<String, String>> getCategoryToSampleToValue() {
        return categoryToSampleToValue;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Holds one subset block from the header: its category from subset_type, its value from
     * subset_description, and its sample ids.
     */
    private static class Subset {
        String category;
        String[] ids;
        String value;
    }
}
