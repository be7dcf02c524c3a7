package org.tornenex.genee.io.matrix.gpr;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.matrix.ProjectReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reads a GenePix results (gpr) file into a dataset with one row per feature. The file is in ATF
 * layout: "ATF 1.0", a line with the number of header records and of columns, the header records
 * ("key=value", which become dataset properties), a line of column names, then the features. The
 * first five columns (Block, Column, Row, Name, ID) become row metadata and the others data
 * columns; values that are not numbers read as NaN. Quotes around fields are dropped.
 */
public class GprReader implements ProjectReader {
    private static final int ROW_METADATA_COLUMNS = 5;

    public List<String> getFileSuffixes() {
        return Arrays.asList("gpr");
    }

    public String getFormatName() {
        return "gpr";
    }

    public Project read(String file) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            br.readLine(); // ATF 1.0
            String[] dim = IOUtil.split(br.readLine());
            int headerRecords = ParserHelper.parseInt(dim[0].trim());
            List<String[]> properties = new ArrayList<String[]>();
            for (int i = 0; i < headerRecords; i++) {
                String record = IOUtil.stripQuotes(br.readLine().trim());
                int equals = record.indexOf('=');
                if (equals != -1) {
                    properties.add(new String[] { record.substring(0, equals), record.substring(equals + 1) });
                }
            }
            String[] names = IOUtil.split(br.readLine());
            for (int j = 0; j < names.length; j++) {
                names[j] = IOUtil.stripQuotes(names[j].trim());
            }
            List<String[]> lines = new ArrayList<String[]>();
            String s;
            while ((s = br.readLine()) != null) {
                if (!s.trim().equals("")) {
                    String[] tokens = new String[names.length];
                    IOUtil.split(s, tokens, '\t');
                    lines.add(tokens);
                }
            }
            int metadataColumns = Math.min(ROW_METADATA_COLUMNS, names.length);
            int ncols = names.length - metadataColumns;
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(IOUtil.getName(file), lines.size(), ncols);
            Vector columnIds = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class);
            for (int j = 0; j < ncols; j++) {
                columnIds.setValue(j, names[metadataColumns + j]);
            }
            Vector[] rowVectors = new Vector[metadataColumns];
            for (int k = 0; k < metadataColumns; k++) {
                rowVectors[k] = MetadataUtil.addRowVector(dataset.getRowMetadata(),
                        MetadataUtil.createUniqueName(dataset.getRowMetadata(), names[k]), String.class);
            }
            for (int i = 0; i < lines.size(); i++) {
                String[] tokens = lines.get(i);
                for (int k = 0; k < metadataColumns; k++) {
                    rowVectors[k].setValue(i, tokens[k] == null ? null : IOUtil.stripQuotes(tokens[k].trim()));
                }
                for (int j = 0; j < ncols; j++) {
                    String token = tokens[metadataColumns + j];
                    float value;
                    try {
                        value = ParserHelper.parseFloatNaN(token == null ? null : IOUtil.stripQuotes(token.trim()));
                    } catch (NumberFormatException e) {
                        value = Float.NaN;
                    }
                    dataset.setValue(i, j, value);
                }
            }
            for (String[] property : properties) {
                dataset.setProperty(property[0], property[1]);
            }
            return new DefaultProject(dataset);
        } finally {
            br.close();
        }
    }
}
