/*
 * Adds GSE tag-sheet annotations to an existing GCT file as extra column metadata and writes the
 * result as a GCT with the same base name. The tag sheet is checked for duplicate headers first.
 * Every header after the first becomes a String column-metadata vector. Tag rows are matched to
 * dataset columns by sample name, using column 0 of the sheet unless --tag-sample-id names another
 * header. Any failed check prints to stderr and exits with status 1.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class ToGct13 {
    public ToGct13(ToGct13Args args) throws IOException {
        // Uses the only sheet when the workbook has one, and otherwise the second sheet, at index
        // 1.
        final int sheetIndex = (ExcelReader.getSheetCount(args.getTag()) == 1) ? 0 : 1;
        final String[][] tagFileData = ((Array2DContentHandler) new ExcelReader(args.getTag(), sheetIndex, new Array2DContentHandler()).getContentHandler()).getData();
        final String[] tagHeader = tagFileData[0];
        final Set<String> tagHeaderNames = new HashSet<String>();
        // Each header is added to the set on first sight. A second sight stops the run before the
        // dataset is loaded or anything is written.
        for (final String header : tagHeader) {
            if (tagHeaderNames.contains(header)) {
                System.err.println("Tag file " + args.getTag() + " contains duplicate header '" + header + "'.");
                System.exit(1);
            } else {
                tagHeaderNames.add(header);
            }
        }
        final Dataset dataset = ProjectIO.readProject(args.getGct()).getOriginalDataset();
        final String[] header = tagFileData[0];
        // Column 0 of the tag sheet is never turned into a vector, even when --tag-sample-id
        // chooses another column for matching.
        final Vector[] vectors = new Vector[header.length - 1];
        for (int j = 1; j < header.length; ++j) {
            final String s = header[j];
            vectors[j - 1] = dataset.getColumnMetadata().add(s, String.class);
        }
        // The keys are the text of the dataset's first column-metadata values, the sample names:
        // the tag sheet holds text, and a numeric id field (1001) is read as numbers.
        final List<String> datasetColumnIds = new ArrayList<String>();
        for (final Object id : VectorUtil.asList(dataset.getColumnMetadata().get(0))) {
            datasetColumnIds.add(Formatter.toString(id));
        }
        // Maps each dataset column's id text to its column index, which the tag loop uses to place
        // values.
        final Map<String, Integer> sampleNameToIndex = IOUtil.buildIndexMap(datasetColumnIds);
        // Defaults to tag column 0. A --tag-sample-id name missing from the header row gives -1,
        // which is reported together with the available headers before exiting.
        int sampleNameTagColumnIndex = 0;
        if (args.isTagFileSampleIdColumn()) {
            sampleNameTagColumnIndex = Arrays.asList(tagFileData[0]).indexOf(args.getTagFileSampleIdColumn());
            if (sampleNameTagColumnIndex == -1) {
                System.err.println(args.getTagFileSampleIdColumn() + " not found in tag file. Headers are: " + Arrays.asList(tagFileData[0]));
                System.exit(1);
            }
        }
        // Tag rows whose sample name matches no dataset column are skipped. Dataset columns with
        // no tag row get no value from this loop.
        for (int i = 1, size = tagFileData.length; i < size; ++i) {
            final String sampleName = tagFileData[i][sampleNameTagColumnIndex];
            final Integer columnIndex = sampleNameToIndex.get(sampleName);
            if (columnIndex != null) {
                for (int j = 1; j < header.length; ++j) {
                    vectors[j - 1].setValue(columnIndex, tagFileData[i][j]);
                }
            }
        }
        // Creates the output directory if needed. With no -o, the directory is the working
        // directory, and the file keeps the input GCT's base name.
        final File dir = new File(args.isOutputDirectory() ? args.getOutputDirectory() : System.getProperty("user.dir"));
        dir.mkdirs();
        final File outputFile = new File(dir, IOUtil.getBaseFileName(args.getGct()));
        ProjectIO.writeProject(new DefaultProject(dataset), "gct", outputFile.getCanonicalPath(), true);
    }

    public static void main(String[] args) throws Exception {
        try {
            final Cli<ToGct13Args> cli = CliFactory.createCli(ToGct13Args.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }
            final ToGct13Args argsp = cli.parseArguments(args);
            new ToGct13(argsp);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }

    @CommandLineInterface(application = "to_gct1.3")
    public interface ToGct13Args {
        @Option(shortName = "g", longName = "gct", description = "the gct file")
        public String getGct();

        @Option(shortName = "t", longName = "tag", description = "the GSE tag file")
        public String getTag();

        @Option(longName = "tag-sample-id", description = "the column in the tag file containing the sample column id")
        public String getTagFileSampleIdColumn();

        /**
         * Under JewelCli, returns true only when --tag-sample-id was supplied, which guards the
         * header lookup above.
         */
        public boolean isTagFileSampleIdColumn();

        @Option(shortName = "o", longName = "output", description = "the output directory")
        public String getOutputDirectory();

        public boolean isOutputDirectory();

        /**
         * Marked as a help request, so JewelCli handles -h itself instead of validating the other
         * options.
         */
        @Option(shortName = "h", longName = "help", description = "display help", helpRequest = true)
        public boolean getHelp();
    }
}
