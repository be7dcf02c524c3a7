/*
 * Converts a tab-separated segment table into a gene-by-sample matrix and saves it as a project in
 * the "gctx" format. The constructor loads the reference gene intervals once. segToMatrix makes
 * two passes over the same rows. The first pass gives each sample and gene an index in order of
 * first appearance, which fixes the matrix size. The second pass writes each segment's ratio into
 * every gene cell the segment covers. getGenes is shared by both passes, so both passes map a
 * segment to the same genes.
 */
package org.tornenex.genee.io.matrix;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.ParserHelper;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;

public class SegToH5 {
    /**
     * Reference gene intervals, loaded once in the constructor and scanned in full by every
     * getGenes call.
     */
    private List<RefSeq.RefSeqEntry> entries;

    public SegToH5() throws IOException {
        entries = RefSeq.getDefaultInstance().getEntries();
    }

    public void segToMatrix(String segFile) throws IOException {
        Array2DContentHandler handler = new Array2DContentHandler();

        new ExcelReader(segFile, handler);

        String[][] seg = handler.getData();

        Map<String, Integer> sampleNameToIndex = new HashMap<String, Integer>();
        Map<String, Integer> geneNameToIndex = new HashMap<String, Integer>();

        // Go through entire seg file and extract gene names and sample names

        final int rowCount = seg.length;
        // Row 0 is skipped as the header. Each data row holds the sample in column 0, the
        // chromosome in 1, the start in 2 and the end in 3.
        for (int i = 1; i < rowCount; i++) {
            String sample = seg[i][0];
            if (!sampleNameToIndex.containsKey(sample)) {
                // The current map size is used as the next index, so indices run 0, 1, 2… in order
                // of first sight and a repeated sample keeps its first index.
                sampleNameToIndex.put(sample, sampleNameToIndex.size());
            }

            int start = Integer.parseInt(seg[i][2]);
            int end = Integer.parseInt(seg[i][3]);
            String chr = seg[i][1];
            int chromosome;
            // X and Y become 23 and 24 so they can be compared with the numeric chromosome of each
            // interval. Any other label must parse as an integer, or NumberFormatException stops
            // the conversion.
            if (chr.equals("X")) {
                chromosome = 23;
            } else if (chr.equals("Y")) {
                chromosome = 24;
            } else {
                chromosome = Integer.parseInt(chr);
            }
            Collection<String> genes = getGenes(chromosome, start, end);
            if (genes.size() > 0) {
                for (String gene: genes) {
                    if (!geneNameToIndex.containsKey(gene)) {
                        geneNameToIndex.put(gene, geneNameToIndex.size());
                    }
                }

            }

        }

        // Rows are genes and columns are samples, so the maps from the first pass directly give
        // each cell's coordinates.
        Dataset dataset = new RowMajorArray2DDataset("",
                geneNameToIndex.size(),
                sampleNameToIndex.size());

        Vector rowIds = MetadataUtil.addRowVector(dataset.getRowMetadata(), "id", String.class);
        for (String gene: geneNameToIndex.keySet()) {
            rowIds.setValue(geneNameToIndex.get(gene), gene);
        }

        Vector columnIds = dataset.getColumnMetadata().add("id", String.class);
        for (String sample: sampleNameToIndex.keySet()) {
            columnIds.setValue(sampleNameToIndex.get(sample), sample);
        }

        // The second pass works out the same genes for each row, so every gene it looks up already
        // has an index from the first pass.
        final int rowCountAgain = seg.length;
        for (int i = 1; i < rowCountAgain; i++) {
            String sample = seg[i][0];

            int columnIndex =  sampleNameToIndex.get(sample);

            int start = Integer.parseInt(seg[i][2]);
            int end = Integer.parseInt(seg[i][3]);
            String chr = seg[i][1];
            int chromosome;
            if (chr.equals("X")) {
                chromosome = 23;
            } else if (chr.equals("Y")) {
                chromosome = 24;
            } else {
                chromosome = Integer.parseInt(chr);
            }
            // Column 5 holds the segment value.
            float ratio = ParserHelper.parseFloat(seg[i][5]);

            Collection<String> genes = getGenes(chromosome, start, end);
            if (genes.size() > 0) {
                for (String gene: genes) {
                    int rowIndex = geneNameToIndex.get(gene);

                    // If two segments of one sample cover the same gene, the later row overwrites
                    // the earlier value.
                    dataset.setValue(rowIndex, columnIndex, ratio);
                }
            }

        }

        // ProjectIO receives segFile as its path argument, together with the "gctx" format name.
        ProjectIO.writeProject(new DefaultProject(dataset), "gctx", segFile, true);


    }

    /**
     * A gene is kept only if its whole interval lies inside the segment. For chromosome 1 and the
     * segment 1000–5000, an interval at 1200–4800 is kept, but one at 900–4800 is not. The TreeSet
     * removes duplicate names and returns them sorted.
     */
    private Collection<String> getGenes(int chromosome, int start, int end) {
        Collection<String> genes = new TreeSet<String>();

        for (RefSeq.RefSeqEntry interval: entries) {
            if (chromosome == interval.chromosome &&
                    interval.start >= start &&
                    interval.end <= end) {
                genes.add(interval.gene);
            }
        }
        return genes;
    }

    /**
     * Runs a conversion on a fixed seg file path.
     */
    public static void main(String[] args) throws IOException {

        String segFile = "/Users/someuser/datasets/Tumorscape/tumorscape_100217.seg";

        SegToH5 converter = new SegToH5();
        converter.segToMatrix(segFile);

    }

}
