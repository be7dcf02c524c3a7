package org.tornenex.genee.io.matrix.res;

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
 * Reads a RES file, the layout ResWriter writes: a line of sample ids (each followed by an empty
 * call cell) after "Description" and "Accession", a line of sample descriptions, a line with the
 * row count, then per row the description, the accession and for each sample its value and
 * presence call. Row metadata 0 holds the accessions and column metadata 0 the sample ids; the
 * calls become the "A-P calls" series when they are kept.
 */
public class ResReader implements ProjectReader {
    private boolean keepCalls;

    public List<String> getFileSuffixes() {
        return Arrays.asList("res");
    }

    public String getFormatName() {
        return ResWriter.FORMAT_NAME;
    }

    public Project read(String file) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            String[] header = IOUtil.split(br.readLine());
            int ncols = (header.length - 1) / 2;
            String descriptionLine = br.readLine();
            String[] descriptions = descriptionLine == null ? new String[0] : IOUtil.split(descriptionLine);
            br.readLine(); // row count
            List<String[]> lines = new ArrayList<String[]>();
            String s;
            while ((s = br.readLine()) != null) {
                if (!s.trim().equals("")) {
                    String[] tokens = new String[2 + 2 * ncols];
                    IOUtil.split(s, tokens, '\t');
                    lines.add(tokens);
                }
            }
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(IOUtil.getName(file), lines.size(), ncols);
            Vector columnIds = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class);
            Vector columnDescriptions = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), "Description", String.class);
            for (int j = 0; j < ncols; j++) {
                columnIds.setValue(j, header[2 + 2 * j]);
                int index = 1 + 2 * j;
                columnDescriptions.setValue(j, index < descriptions.length ? descriptions[index] : null);
            }
            Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
            Vector rowDescriptions = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Description", String.class);
            int callsIndex = keepCalls ? dataset.addSeries("A-P calls", String.class) : -1;
            for (int i = 0; i < lines.size(); i++) {
                String[] tokens = lines.get(i);
                rowDescriptions.setValue(i, tokens[0]);
                rowIds.setValue(i, tokens[1]);
                for (int j = 0; j < ncols; j++) {
                    String value = tokens[2 + 2 * j];
                    try {
                        dataset.setValue(i, j, ParserHelper.parseFloatNaN(value));
                    } catch (NumberFormatException e) {
                        throw new IOException(value + " at row " + (i + 1) + " and column " + (j + 1) + " is not a number.");
                    }
                    if (keepCalls) {
                        dataset.setObjectValue(i, j, tokens[3 + 2 * j], callsIndex);
                    }
                }
            }
            return new DefaultProject(dataset);
        } finally {
            br.close();
        }
    }

    /**
     * Keeps the presence calls as the "A-P calls" series; off at first.
     */
    public void setKeepCalls(boolean keepCalls) {
        this.keepCalls = keepCalls;
    }
}
