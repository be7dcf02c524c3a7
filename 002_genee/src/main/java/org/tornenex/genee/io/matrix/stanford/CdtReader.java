package org.tornenex.genee.io.matrix.stanford;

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
import org.tornenex.genee.matrix.DatasetConstants;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

/**
 * Reads a clustered data table (cdt): a header "GID? id NAME GWEIGHT? samples...", an optional
 * "AID" line of array ids, an optional "EWEIGHT" line, then one line per row. Gene ids (GID) go to
 * the "gene id" row field and array ids to the "array id" column field, where the .gtr and .atr
 * dendrograms find them.
 */
public class CdtReader implements ProjectReader {

    public List<String> getFileSuffixes() {
        return Arrays.asList("cdt");
    }

    public String getFormatName() {
        return "cdt";
    }

    public Project read(String file) throws IOException {
        BufferedReader br = IOUtil.getBufferedReader(file);
        try {
            String[] header = IOUtil.split(br.readLine());
            boolean hasGid = header[0].equalsIgnoreCase("GID");
            int idColumn = hasGid ? 1 : 0;
            int nameColumn = idColumn + 1;
            int dataColumnStart = nameColumn + 1;
            if (dataColumnStart < header.length && header[dataColumnStart].equalsIgnoreCase("GWEIGHT")) {
                dataColumnStart++;
            }
            int ncols = header.length - dataColumnStart;
            String[] arrayIds = null;
            List<String[]> lines = new ArrayList<String[]>();
            String s;
            while ((s = br.readLine()) != null) {
                if (s.trim().equals("")) {
                    continue;
                }
                String[] tokens = new String[header.length];
                IOUtil.split(s, tokens, '\t');
                if (tokens[0].equalsIgnoreCase("AID")) {
                    arrayIds = tokens;
                } else if (!tokens[0].equalsIgnoreCase("EWEIGHT")) {
                    lines.add(tokens);
                }
            }
            RowMajorArray2DDataset dataset = new RowMajorArray2DDataset(IOUtil.getName(file), lines.size(), ncols);
            Vector columnIds = MetadataUtil.addRowVector(dataset.getColumnMetadata(), "id", String.class);
            Vector arrayIdVector = arrayIds != null ?
                    MetadataUtil.addColumnVector(dataset.getColumnMetadata(), DatasetConstants.ARRAY_ID_COLUMN_METADATA_KEY, String.class) : null;
            for (int j = 0; j < ncols; j++) {
                columnIds.setValue(j, header[dataColumnStart + j]);
                if (arrayIdVector != null) {
                    arrayIdVector.setValue(j, arrayIds[dataColumnStart + j]);
                }
            }
            Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
            Vector names = MetadataUtil.addRowVector(dataset.getRowMetadata(), "Description", String.class);
            Vector geneIds = hasGid ?
                    MetadataUtil.addRowVector(dataset.getRowMetadata(), DatasetConstants.GENE_ID_ROW_METADATA_KEY, String.class) : null;
            for (int i = 0; i < lines.size(); i++) {
                String[] tokens = lines.get(i);
                rowIds.setValue(i, tokens[idColumn]);
                names.setValue(i, tokens[nameColumn]);
                if (geneIds != null) {
                    geneIds.setValue(i, tokens[0]);
                }
                for (int j = 0; j < ncols; j++) {
                    String value = tokens[dataColumnStart + j];
                    try {
                        dataset.setValue(i, j, ParserHelper.parseFloatNaN(value));
                    } catch (NumberFormatException e) {
                        throw new IOException(value + " at row " + (i + 1) + " and column " + (j + 1) + " is not a number.");
                    }
                }
            }
            return new DefaultProject(dataset);
        } finally {
            br.close();
        }
    }
}
