/*
 * Builds a tab-delimited report with one row per sample (column) of a z-score GCT dataset, showing
 * how the perturbed gene itself responded in that sample. For each column, the constructor finds
 * the rows whose gene symbol equals the column's pert_desc and picks the best-ranked one. It then
 * writes the column's annotations, that row's annotations, its z-score and rank, and counts of
 * strong responses across all rows. Four helper classes each load a reference table once, when a
 * KnockUp is built, and then append their own cells to the same writer row through add methods.
 * The call order in the loop fixes the column order and must stay aligned with printHeader.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.res.ResReader;
import org.tornenex.genee.io.util.DelimWriter;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.io.util.TabDelimWriter;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;
import org.tornenex.genee.stats.Sorting;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class KnockUp {

    /**
     * Header names for the computed cells written after the row annotations; their order must
     * match the print sequence in the constructor loop.
     */
    static final String[] ADDITIONAL_COLUMNS = new String[] {"zscore", "rank", "# > 2", "# < -2"};

    /**
     * Column-metadata fields copied into each output row in this order; a field absent from the
     * dataset is reported on standard output and left as an empty cell, so later columns keep
     * their position.
     */
    static final String[] COLUMN_ANNOTATIONS = new String[] {"pert_id", "pert_desc", "pert_type", "det_plate", "cell_id",
        "qc_f_logp", "qc_iqr", "qc_slope", "collab_id", "pert_time"};

    /**
     * Row-metadata fields of the selected gene row, written after the column annotations and left
     * empty when no row matches the perturbed gene.
     */
    static final String[] ROW_ANNOTATIONS = new String[] {"id", "pr_analyte_num", "pr_is_lmark", "pr_gene_symbol"};

    /**
     * Command-line definition parsed by JewelCli, which supplies the implementation of this
     * interface at run time.
     */
    @CommandLineInterface(application = "knockup")
    public static interface KnockUpArgs {

        @Option(
            longName = "gct",
            description = "GCT file to run report on"
        )
        String getGctFile();

    }

    /**
     * Field initializers run before the constructor body, so the PCR, ATARiS and Achilles tables
     * are read before the output file is opened; a failed read aborts construction without
     * creating output.
     */
    private PCR pcr = new PCR();
    private static final String ROW_GENE_FIELD = "pr_gene_symbol";
    private static final String COLUMN_GENE_FIELD = "pert_desc";
    private static final String PERT_ID_FIELD = "pert_id";
    private static final String CELL_ID = "cell_id";
    private static final String AFFY_PROBE_ID = "id";
    /**
     * Cell lines used by Achilles.createSubset to choose which columns to keep.
     */
    public static final String[] CELL_LINES =
        {"A375", "A549", "HA1E", "HCC515", "HEPG2", "HT29", "MCF7", "PC3", "VCAP"};
    private ATARiS ataris = new ATARiS();
    private BaselineExpression expressed;
    private Achilles achilles = new Achilles();

    /**
     * Performs the whole run: reads the input, writes one output row per dataset column, and
     * closes the writer in the finally block even if a row fails.
     */
    public KnockUp(KnockUpArgs argsp) throws Exception {

        expressed = new BaselineExpression();

        Dataset zScoreDataset = ProjectIO.readProject(argsp.getGctFile()).getOriginalDataset();

        // Gene symbol to every row carrying it; a symbol measured by several probes maps to
        // several rows, and one of them is chosen per column below.
        Map<String, TIntArrayList> inputGeneToRowIndex =
            VectorUtil.createValueToIndicesMap(zScoreDataset.getRowMetadata().get(ROW_GENE_FIELD));

        Vector inputColumnGeneVector = zScoreDataset.getColumnMetadata().get(COLUMN_GENE_FIELD);
        Vector inputColumnCloneVector = zScoreDataset.getColumnMetadata().get(PERT_ID_FIELD);

        // Buffer holding one column's z-scores for sorting, overwritten on each column pass.
        float[] datasetValues = new float[zScoreDataset.getRowCount()];

        Vector[] columnVectors = new Vector[COLUMN_ANNOTATIONS.length];
        int nannotations = columnVectors.length;
        for (int i = 0; i < nannotations; i++) {
            columnVectors[i] = zScoreDataset.getColumnMetadata().get(COLUMN_ANNOTATIONS[i]);
            if (columnVectors[i] == null) {
                System.out.println(COLUMN_ANNOTATIONS[i] + " not found.");
            }
        }

        Vector[] rowVectors = new Vector[ROW_ANNOTATIONS.length];
        int nrowAnnotations = rowVectors.length;
        for (int i = 0; i < nrowAnnotations; i++) {
            rowVectors[i] = zScoreDataset.getRowMetadata().get(ROW_ANNOTATIONS[i]);
            if (rowVectors[i] == null) {
                System.out.println(ROW_ANNOTATIONS[i] + " not found.");
            }
        }

        // Read for every column without a null check, so the dataset must carry a cell_id column
        // field.
        Vector cellVector = zScoreDataset.getColumnMetadata().get(CELL_ID);

        Vector affyIdVector = zScoreDataset.getRowMetadata().get(AFFY_PROBE_ID);
        Vector analyteVector = zScoreDataset.getRowMetadata().get("pr_analyte_id");
        Map<String, TIntArrayList> analyteToRowIndices = VectorUtil.createValueToIndicesMap(analyteVector);

        Iterator<String> it = analyteToRowIndices.keySet().iterator();

        // keep only analytes that are measured by exactly two rows
        while (it.hasNext()) {
            String analyte = it.next();
            TIntArrayList pairs = analyteToRowIndices.get(analyte);
            if (pairs.size() != 2) {
                it.remove();
            }
        }

        int i = 0, j = 0;
        TabDelimWriter writer = new TabDelimWriter();
        // Output name is the input's base name with -knockup.tsv appended; for example, base name
        // KD001 gives KD001-knockup.tsv.
        writer.init(new File(IOUtil.getBaseFileName(argsp.getGctFile()) + "-knockup.tsv"));
        try {

        // The test is case-insensitive and applies to the file name, without its directory.
        boolean isKd = IOUtil.getName(argsp.getGctFile()).toUpperCase().startsWith("KD");

        // The header's column set depends on isKd in the same way as the row writes below.
        printHeader(writer, isKd);

        int ncols = zScoreDataset.getColumnCount();
        for (j = 0; j < ncols; j++) {
            String sampleName = (String)zScoreDataset.getColumnMetadata().get(0).getValue(j);
            sampleName = sampleName.toLowerCase();

            String gene = (String)inputColumnGeneVector.getValue(j);
            TIntArrayList geneRowIndices = inputGeneToRowIndex.get(gene);

            // Thresholds are inclusive: a z-score of exactly 2.0 counts as above and -2.0 as
            // below, while values in between, and NaN, count in neither.
            int countMoreThanTwo = 0;
            int countLessThanTwo = 0;

            int nrows = datasetValues.length;
            for (i = 0; i < nrows; i++) {
                float zscore = zScoreDataset.getValue(i, j);
                if (zscore >= 2.0f) {
                    countMoreThanTwo++;
                }
                else {
                    if (zscore <= -2.0f) {
                        countLessThanTwo++;
                    }
                }
                datasetValues[i] = zscore;
            }

            // The direction of the ordering passed to Sorting.index depends on isKd; below, a
            // smaller rank from this ordering counts as better.
            int[] index = Sorting.index(datasetValues, isKd);

            int[] ranks = Sorting.rank(index);

            // among the rows for the perturbed gene, pick the one with the best rank
            int geneIndex = -1;
            if (geneRowIndices != null) {
                int bestRank = Integer.MAX_VALUE;
                int bestIndex = -1;
                int size = geneRowIndices.size();
                for (int index2 = 0; index2 < size; index2++) {
                    int rowIndex = geneRowIndices.getQuick(index2);
                    int rank = ranks[rowIndex];
                    // Strict less-than keeps the first row seen on ties; for example, ranks 5, 3,
                    // 3 pick the second row.
                    if (rank < bestRank) {
                        bestIndex = rowIndex;
                        bestRank = rank;
                    }
                }
                geneIndex = bestIndex;
            }

            // -1 marks a gene with no matching row, here and in geneIndex, and leaves the zscore
            // and rank cells empty.
            int rank = geneRowIndices == null ? -1 : ranks[geneIndex];

            // The first cell has no leading separator; every later cell, including all helper
            // cells, is preceded by nextColumn, which is why each helper's add starts with
            // nextColumn.
            for (i = 0; i < nannotations; i++) {
                if (i > 0) {
                    writer.nextColumn();
                }
                if (columnVectors[i] != null) {
                    writer.print(Formatter.toString(columnVectors[i].getValue(j)));
                }
            }

            if (geneIndex != -1) {
                for (i = 0; i < nrowAnnotations; i++) {
                    writer.nextColumn();
                    if (rowVectors[i] != null) {
                        writer.print(Formatter.toString(rowVectors[i].getValue(geneIndex)));
                    }
                }
            }
            else {
                // Empty cells keep the row aligned with the header when no gene row was found.
                for (i = 0; i < nrowAnnotations; i++) {
                    writer.nextColumn();
                }
            }

            writer.nextColumn();

            if (geneIndex != -1) {
                writer.print(Formatter.format(zScoreDataset.getValue(geneIndex, j)));
            }

            writer.nextColumn();
            if (rank != -1) {
                writer.print(rank);
            }

            writer.nextColumn();
            writer.print(countMoreThanTwo);
            writer.nextColumn();
            writer.print(countLessThanTwo);

            // The same cell-line string is the lookup key for the PCR, Achilles and baseline
            // tables.
            String cellLine = (String)cellVector.getValue(j);

            // Knockdown-only cells, PCR then Achilles, in printHeader's order; pert_id serves as
            // the clone key into both tables.
            if (isKd) {
                String cloneId = (String)inputColumnCloneVector.getValue(j);
                pcr.add(cloneId, cellLine, writer);
                achilles.add(cloneId, cellLine, writer);
            }

            // With no matching gene row the baseline lookup gets a null probe id; its cells are
            // filled only when both probe and cell line are found.
            String probeId = geneIndex != -1 ? (String)affyIdVector.getValue(geneIndex) : null;

            expressed.add(probeId, cellLine, writer);

            if (isKd) {
                String cloneId = (String)inputColumnCloneVector.getValue(j);
                ataris.add(cloneId, writer);
            }

            // Ends the sample's line, so each dataset column yields exactly one output row.
            writer.nextRow();
        }
        } finally {
            writer.close();
        }

    }


    /**
     * With no arguments, prints usage and exits with status 0; invalid arguments print the
     * validation message to standard error and return without creating output.
     */
    public static void main(String[] args) throws Exception {

        try {
            Cli<KnockUpArgs> cli = CliFactory.createCli(KnockUpArgs.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            KnockUpArgs argsp = cli.parseArguments(args);

            new KnockUp(argsp);

        }
        catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }

    }


    /**
     * Writes the header in the exact order the constructor writes each row: column annotations,
     * row annotations, computed columns, then PCR and Achilles fields for knockdown files,
     * baseline fields, and ATARiS fields for knockdown files. With isKD false that is 10 + 4 + 4 +
     * 2 = 20 columns; with isKD true, 5 + 1 + 2 more make 28.
     */
    public static void printHeader(DelimWriter pw, boolean isKD) {
        int i;

        int columnCount = KnockUp.COLUMN_ANNOTATIONS.length;
        for (i = 0; i < columnCount; i++) {
            if (i > 0) {
                pw.nextColumn();
            }
            pw.print(KnockUp.COLUMN_ANNOTATIONS[i]);
        }

        int rowCount = KnockUp.ROW_ANNOTATIONS.length;
        for (i = 0; i < rowCount; i++) {
            pw.nextColumn();
            pw.print(KnockUp.ROW_ANNOTATIONS[i]);
        }

        int additionalCount = KnockUp.ADDITIONAL_COLUMNS.length;
        for (i = 0; i < additionalCount; i++) {
            pw.nextColumn();
            pw.print(KnockUp.ADDITIONAL_COLUMNS[i]);
        }

        if (isKD) {
            int pcrCount = PCR.FIELDS.length;
            for (i = 0; i < pcrCount; i++) {
                pw.nextColumn();
                pw.print(PCR.FIELDS[i]);
            }

            int achillesCount = Achilles.FIELDS.length;
            for (i = 0; i < achillesCount; i++) {
                pw.nextColumn();
                pw.print(Achilles.FIELDS[i]);
            }
        }

        int baselineCount = BaselineExpression.FIELDS.length;
        for (i = 0; i < baselineCount; i++) {
            pw.nextColumn();
            pw.print(BaselineExpression.FIELDS[i]);
        }

        if (isKD) {
            int atarisCount = ATARiS.FIELDS.length;
            for (i = 0; i < atarisCount; i++) {
                pw.nextColumn();
                pw.print(ATARiS.FIELDS[i]);
            }
        }

        
        pw.nextRow();
    }


    /**
     * qPCR knockdown records keyed by clone id, read from a spreadsheet whose first row is the
     * header.
     */
    private static class PCR {
        private static final String TAXON = "TAXON";
        private static final String CLONEID = "CLONEID";
        private static final String HIGHCONF = "HIGHCONF";
        private static final String CELL_LINE = "CELLLINENAME";
        /**
         * The first four names are header labels looked up in the sheet; the last is a computed
         * Y/N cell.
         */
        private static final String[] FIELDS =
            new String[] {"CELLLINENAME", "HIGHCONF", "PERCENT EXPRESSION", "DDCT", "QPCR_CELL_LINE_MATCH"};
        private static final String FILE = "/xchip/cogs/data/vdb/knockup/trc_kdreport_20120207_BROAD.txt";

        /**
         * Clone id to data-row indices in array2d; row 0 is the header, so stored indices start at
         * 1.
         */
        private Map<String, TIntArrayList> idToIndices = new HashMap<String, TIntArrayList>();
        private int[] fieldIndices;
        private String[][] array2d;
        private int cellLineIndex;

        public PCR() throws IOException {
            array2d = ((Array2DContentHandler)new ExcelReader(FILE, new Array2DContentHandler()).getContentHandler()).
                getData();
            List<String> header = Arrays.asList(array2d[0]);
            int cloneIndex = header.indexOf(CLONEID);
            int taxonIndex = header.indexOf(TAXON);
            int highConfIndex = header.indexOf(HIGHCONF);

            cellLineIndex = header.indexOf(CELL_LINE);

            // the last field (QPCR_CELL_LINE_MATCH) is computed, not read from the file
            fieldIndices = new int[FIELDS.length - 1];
            int length = fieldIndices.length;
            for (int i = 0; i < length; i++) {
                fieldIndices[i] = header.indexOf(FIELDS[i]);
            }

            int nrows = array2d.length;
            for (int i = 1; i < nrows; i++) {
                String[] array = array2d[i];
                // Both tests are exact after trimming, so rows with "Human" or "1.0" are dropped.
                if (array[taxonIndex].trim().equals("human") && array[highConfIndex].trim().equals("1.00")) {
                    String clone = array[cloneIndex].trim();
                    TIntArrayList indices = idToIndices.get(clone);
                    if (indices == null) {
                        indices = new TIntArrayList();
                        idToIndices.put(clone, indices);
                    }
                    indices.add(i);
                }
            }
        }

        /**
         * Writes five cells for the clone. With several records, the first whose cell line equals
         * cellLine exactly (no trimming) is used alone and the last cell is Y; otherwise every
         * record's value is joined by spaces (for example, "A549 MCF7") and the last cell is N. A
         * single-record clone always gets N, because the search runs only for more than one
         * record. An unknown clone leaves all five cells empty.
         */
        public void add(String id, String cellLine, DelimWriter pw) {

            TIntArrayList rowIndices = idToIndices.get(id);

            boolean cellLineMatch = false;

            if (rowIndices != null && rowIndices.size() > 1) {
                int nrows = rowIndices.size();
                for (int i = 0; i < nrows; i++) {
                    int rowIndex = rowIndices.getQuick(i);
                    String[] array = array2d[rowIndex];
                    if (array[cellLineIndex].equals(cellLine)) {
                        // Replacing the list with a one-element list narrows the field output
                        // below to the matching record.
                        rowIndices = new TIntArrayList(new int[] {rowIndex});
                        cellLineMatch = true;
                        break;
                    }
                }
            }

            int length = fieldIndices.length;

            for (int j = 0; j < length; j++) {
                pw.nextColumn();

                if (rowIndices != null) {

                    int nrows = rowIndices.size();
                    for (int i = 0; i < nrows; i++) {
                        int rowIndex = rowIndices.getQuick(i);
                        String[] array = array2d[rowIndex];
                        if (i > 0) {
                            pw.print(" ");
                        }
                        pw.print(array[fieldIndices[j]]);
                    }
                }
            }

            pw.nextColumn();

            if (rowIndices != null) {
                pw.print(cellLineMatch ? "Y" : "N");
            }

        }

    }

    /**
     * Holds one hairpin's two score strings exactly as read.
     */
    private static class ATARiSInfo {
        private String cscore;
        private String qval;

        public ATARiSInfo(String cscore, String qval) {
            this.cscore = cscore;
            this.qval = qval;
        }
    }

    private static class ATARiS {
        private String[][] array2d;
        private static final String FILE = "/xchip/cogs/data/vdb/knockup/ach.v110303.hp.table.txt";
        private Map<String, ATARiSInfo> idToInfo = new HashMap<String, ATARiSInfo>();
        private static final String[] FIELDS = new String[] {"ATARiS cscore", "ATARiS q_value"};

        /**
         * Keys each row by its trimmed shRNA id minus its last four characters (the length of
         * Achilles.SUFFIX; the removed text is not compared), so keys line up with the clone ids
         * used by Achilles. A later row with the same key replaces an earlier one.
         */
        public ATARiS() throws IOException {
            array2d = ((Array2DContentHandler)new ExcelReader(FILE, new Array2DContentHandler()).getContentHandler()).
                getData();

            List<String> header = Arrays.asList(array2d[0]);
            int shRNAIndex = header.indexOf("shRNA");
            int cscoreIndex = header.indexOf("cscore");
            int qvalIndex = header.indexOf("qval");

            int length = array2d.length;
            for (int i = 1; i < length; i++) {
                String[] array = array2d[i];

                String clone = array[shRNAIndex].trim();
                clone = clone.substring(0, clone.length() - Achilles.SUFFIX.length());

                idToInfo.put(clone, new ATARiSInfo(array[cscoreIndex], array[qvalIndex]));
            }
        }

        /**
         * Two cells, cscore then q-value, both empty when the clone has no entry.
         */
        public void add(String id, DelimWriter pw) {
            pw.nextColumn();
            ATARiSInfo info = idToInfo.get(id);
            if (info != null) {
                pw.print(info.cscore);
            }
            pw.nextColumn();
            if (info != null) {
                pw.print(info.qval);
            }
        }
    }

    /**
     * Baseline expression per probe and cell line from a RES file, which holds a value and a call
     * for each cell.
     */
    private static class BaselineExpression {
        private static final String[] FIELDS = new String[] {"CCLE_VALUE", "CCLE_AP"};
        private static final String FILE = "/xchip/cogs/data/vdb/knockup/baseline_gex.res";
        private Map<String, Integer> probeIdToIndex;
        private Map<String, Integer> cellLineToIndex;
        private Dataset dataset;

        private BaselineExpression() throws IOException {

            ResReader reader = new ResReader();
            // Keeping calls stores each cell's call with its value; add reads it back via
            // getObjectValue with index 1.
            reader.setKeepCalls(true);
            dataset = reader.read(FILE).getOriginalDataset();

            // Rows are keyed by the first row-metadata field and columns by the first
            // column-metadata field; the input's probe ids and cell_id values must equal these
            // exactly to find a value.
            probeIdToIndex = VectorUtil.createValueToIndexMap(dataset.getRowMetadata().get(0));
            cellLineToIndex = VectorUtil.createValueToIndexMap(dataset.getColumnMetadata().get(0));
        }

        /**
         * Writes CCLE_VALUE then CCLE_AP; both cells stay empty unless both the probe and the cell
         * line are found.
         */
        public void add(String probeId, String cellLine, DelimWriter pw) {
            pw.nextColumn();

            Integer probeIndex = probeIdToIndex.get(probeId);
            Integer cellLineIndex = cellLineToIndex.get(cellLine);

            if (probeIndex != null && cellLineIndex != null) {
                pw.print(Formatter.format(dataset.getValue(probeIndex, cellLineIndex)));
            }

            pw.nextColumn();

            if (probeIndex != null && cellLineIndex != null) {
                pw.print(dataset.getObjectValue(probeIndex, cellLineIndex, 1));
            }
        }
    }

    /**
     * One score per clone and cell line, read from a GCT dataset.
     */
    private static class Achilles {
        private static final String FILE = "/xchip/cogs/data/vdb/knockup/achilles2.gct";
        private Dataset dataset;
        private Map<String, Integer> trcIdToIndex;
        private Map<String, Integer> cellLineToIndex;

        private static final String SUFFIX = "m_st";
        private static final String[] FIELDS = new String[] {
            "Achilles"
        };

        /**
         * Row ids lose their last four characters to form clone keys, e.g. "ABC123m_st" becomes
         * "ABC123"; a later row with the same key replaces an earlier one.
         */
        public Achilles() throws IOException {

            dataset = ProjectIO.readProject(FILE).getOriginalDataset();

            cellLineToIndex = VectorUtil.createValueToIndexMap(dataset.getColumnMetadata().get(0));

            trcIdToIndex = new HashMap<String, Integer>();

            Vector ids = dataset.getRowMetadata().get(0);
            int nrows = dataset.getRowCount();
            for (int i = 0; i < nrows; i++) {
                String clone = (String)ids.getValue(i);
                clone = clone.substring(0, clone.length() - SUFFIX.length());
                trcIdToIndex.put(clone, i);
            }
        }

        /**
         * Writes one cell, empty unless both the clone and the cell line name are found.
         */
        public void add(String hairpin, String cell, DelimWriter pw) {
            pw.nextColumn();

             Integer rowIndex = trcIdToIndex.get(hairpin);
             Integer columnIndex = cellLineToIndex.get(cell);
            
            if (rowIndex != null && columnIndex != null) {

                pw.print(Formatter.format(dataset.getValue(rowIndex, columnIndex)));

            }

        }

        /**
         * Keeps only the columns whose name before the first underscore is in CELL_LINES (for
         * example, "MCF7_BREAST" is kept and "K562_BLOOD" is dropped) and writes that slice as GCT
         * under the name achilles2.
         */
        public static void createSubset() throws IOException {

            String file = "/Users/analyst/Downloads/20110303_achilles2_PMAD_adjFC.rnai.gct";
            Dataset dataset = ProjectIO.readProject(file).getOriginalDataset();

            TIntArrayList indices = new TIntArrayList();

            Set<String> cellLines = new HashSet<String>(Arrays.asList(CELL_LINES));
            int ncols = dataset.getColumnCount();
            for (int j = 0; j < ncols; j++) {
                String cellLine = (String)dataset.getColumnMetadata().get(0).getValue(j);
                cellLine = cellLine.substring(0, cellLine.indexOf('_'));
                if (cellLines.contains(cellLine)) {
                    indices.add(j);
                }
            }

            dataset = DatasetUtil.sliceView(dataset, null, indices.toArray());

            ProjectIO.writeProject(new DefaultProject(dataset), "gct", "achilles2", true);


        }


    }


}
