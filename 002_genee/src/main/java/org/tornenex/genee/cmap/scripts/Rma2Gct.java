/*
 * Converts a tab-delimited RMA expression table into a GCT project and adds sample annotations
 * from a tag spreadsheet. The first column-metadata vector of the expression data holds the sample
 * ids. Each id is reduced to its base file name so it can be matched against the first column of
 * the tag sheet. Every other tag header becomes a new column-metadata vector, filled for the
 * samples that match. The result is written as <rma base name>_rnorm.gct.
 */
package org.tornenex.genee.cmap.scripts;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.menu.file.StringTableModel;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class Rma2Gct {
    public static void main(String[] args) throws Exception {
        try {
            final Cli<Rma2GctArgs> cli = CliFactory.createCli(Rma2GctArgs.class);

            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }

            final Rma2GctArgs argsp = cli.parseArguments(args);

            // Reads sheet index 1 of the tag workbook. Its first row holds the headers and its
            // first column holds the sample ids.
            final String[][] tagFileData = ((Array2DContentHandler) new ExcelReader(argsp.getTag(), 1, new Array2DContentHandler()).getContentHandler()).getData();

            final Array2DContentHandler handler = new Array2DContentHandler();

            // The stream is closed in finally, so it is released even when parsing throws.
            final FileInputStream fis = new FileInputStream(argsp.getRma());
            try {
                ExcelReader.parseAsText(fis, '\t', 0, handler);
            } finally {
                fis.close();
            }

            final Dataset dataset = ProjectIO.readProject(new StringTableModel(handler.getData()), 1, 1, "").getOriginalDataset();

            final Map<String,Integer> sampleIdToIndex = new HashMap<String, Integer>();

            {
                // Each id is replaced in place by IOUtil.getBaseFileName of itself, so the names
                // written to the output and the keys matched against the tag sheet are the same
                // strings.
                final Vector sampleIds = dataset.getColumnMetadata().get(0);

                for (int i = 0; i < sampleIds.size(); ++i) {
                    final String id = IOUtil.getBaseFileName((String) sampleIds.getValue(i));
                    sampleIds.setValue(i, id);
                    sampleIdToIndex.put(id, i);
                }
            }

            final String[] header = tagFileData[0];

            // Makes one vector per tag header after the first. The id column is not copied.
            final Vector[] vectors = new Vector[header.length - 1];

            for (int j = 1; j < header.length; ++j) {
                final String s = header[j];
                vectors[j - 1] = dataset.getColumnMetadata().add(s, String.class);
            }

            // Tag rows whose id matches no sample are skipped. Samples that appear in no tag row
            // get no value from this loop.
            for (int i = 1, size = tagFileData.length; i < size; ++i) {
                final String tagId = tagFileData[i][0];
                final Integer datasetColumnIndex = sampleIdToIndex.get(tagId);

                if (datasetColumnIndex != null) {
                    for (int j = 1; j < header.length; ++j) {
                        vectors[j - 1].setValue(datasetColumnIndex, tagFileData[i][j]);
                    }
                }
            }

            // Without -o, the output goes to the current working directory.
            final String outputDirectory = argsp.isOutputDirectory() ? argsp.getOutputDirectory() : null;
            final File outputFile = new File((outputDirectory != null) ? outputDirectory : System.getProperty("user.dir"), IOUtil.getBaseFileName(argsp.getRma()) + "_rnorm.gct");

            ProjectIO.writeProject(new DefaultProject(dataset), "gct", outputFile.getCanonicalPath(), true);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }

    @CommandLineInterface(application = "rma2gct")
    public interface Rma2GctArgs {

        @Option(shortName = "t", longName = "tag", description = "the GSE tag file")
        public String getTag();

        @Option(shortName = "r", longName = "rma", description = "the RMA output file")
        public String getRma();

        @Option(shortName = "o", longName = "output", description = "the output directory")
        public String getOutputDirectory();

        /**
         * Follows the JewelCli convention: returns true only when the -o option was given.
         */
        public boolean isOutputDirectory();
    }
}
