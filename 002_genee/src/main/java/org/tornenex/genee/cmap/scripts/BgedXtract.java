/*
 * Command-line script that pulls a subset of samples from an H5 matrix and writes it out as a GCT
 * plus a tab-separated sample annotation file. Phenotypes come from the first gene set in a GRP
 * file. Each one names a GSE series and a column in that series' single tag spreadsheet. Every row
 * with a value in that column selects a sample and contributes all of the row's p: columns as
 * annotations. The selected column indices are read from the reader in one call, and the collected
 * annotations are attached as column metadata and printed to the annotation file before the
 * project is written.
 */
package org.tornenex.genee.cmap.scripts;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.matrix.gctx.GctxReader;
import org.tornenex.genee.io.matrix.geneset.GrpReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ProjectIO;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class BgedXtract {

    @CommandLineInterface(application = "bged_xtract - extract a subset of bged.")
    public static interface BgedXtractArgs {

        @Option(shortName = "g", longName = "grp", description = "path to GRP file of phenotypes")
        String getGrpFile();

        @Option(shortName = "i", longName = "h5", description = "path to H5 file",
                defaultValue = "/xchip/cogs/someuser/bged_v2.h5")
        String getH5File();

        @Option(shortName = "o", longName = "gct", description = "path to output gct file")
        File getOutputGctFile();

        boolean isOutputGctFile();

        @Option(shortName = "s", longName = "annot", description = "path to output sample annotation file")
        String getSampleAnnotationFile();

        @Option(helpRequest = true, description = "display help", shortName="h", longName = "help")
        boolean getHelp();
    }

    /**
     * All work runs in the constructor. The reader is closed before each RuntimeException raised
     * while scanning tag files, and again once the subset has been read.
     */
    public BgedXtract(BgedXtractArgs argsp) throws Exception {
        GctxReader reader = new GctxReader(argsp.getH5File());
        // Only the first gene set's members are used. Each is split at its first underscore, e.g.
        // "gse12_dose_x" gives series GSE12 and column p:dose_x.
        Collection<String> phenotypes = new GrpReader().read(argsp.getGrpFile()).get(0).getMembers();
        // Sample ids are the matrix's first column-metadata vector; buildIndexMap maps each id to
        // its column index.
        Map<String, Integer> sampleIdToIndex = VectorUtil.buildIndexMap(reader.getRowsOrColumns(false).get(0));

        // The LinkedHashSet drops a sample picked by more than one phenotype while keeping the
        // order samples were first found, and that order becomes the output column order.
        Set<Integer> sampleIndices = new LinkedHashSet<Integer>();

        // Maps each tag column header, exactly as written, to a map from sample id to value;
        // headers differing only in case become separate annotations.
        Map<String, Map<String, String>> metadataNameToSampleToValue =
                new HashMap<String, Map<String, String>>();

        for (String p : phenotypes) {
            int underscore = p.indexOf('_');
            String gse = p.substring(0, underscore).toUpperCase();
            String phenotypeColumnName = "p:" + p.substring(underscore + 1);
            File tagDir = new File("/xchip/cogs/bged/GSE", gse);
            File[] xlsFiles = tagDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith("_tag.xls");
                }
            });
            // Exactly one file ending in _tag.xls must exist in the series directory; none,
            // several or a missing directory all abort.
            if (xlsFiles == null || xlsFiles.length != 1) {
                reader.close();
                throw new RuntimeException("Tag file not found for " + gse);
            }
            String[][] tagFileData = ((Array2DContentHandler) new ExcelReader(xlsFiles[0].getCanonicalPath(), 1,
                                           new Array2DContentHandler()).getContentHandler()).getData();
            String[] header = tagFileData[0];
            int pIndex = -1;
            int headerLength = header.length;
            // Starts at 1 because column 0 holds the sample ids; the match ignores case, so a
            // header P:Dose matches p:dose.
            for (int i = 1; i < headerLength; i++) {
                if (header[i].equalsIgnoreCase(phenotypeColumnName)) {
                    pIndex = i;
                    break;
                }
            }
            if (pIndex == -1) {
                reader.close();
                throw new RuntimeException(phenotypeColumnName + " not found in " + xlsFiles[0]);
            }
            TIntArrayList pIndices = new TIntArrayList();
            List<String> tagNames = new ArrayList<String>();
            // Collects every p: column, not just the requested one, so all phenotype tags of a
            // selected sample are carried over.
            for (int i = 1; i < headerLength; i++) {
                if (header[i].toLowerCase().startsWith("p:")) {
                    pIndices.add(i);
                    tagNames.add(header[i]);
                }
            }

            int rowCount = tagFileData.length;
            for (int i = 1; i < rowCount; i++) { // skip header
                String val = tagFileData[i][pIndex];
                if (val == null || val.equals("") || val.equals("-666")) continue; // ignore missing or blanks
                String id = tagFileData[i][0];
                // A selected id absent from the matrix aborts the run rather than being skipped.
                Integer sampleIndex = sampleIdToIndex.get(id);
                if (sampleIndex == null) {
                    reader.close();
                    throw new RuntimeException(id + " not found.");
                }
                sampleIndices.add(sampleIndex);
                int npCols = pIndices.size();
                for(int j = 0; j < npCols; j++) {
                    int pColumnIndex = pIndices.getQuick(j);
                    String tagValue = tagFileData[i][pColumnIndex];
                    String tagName = tagNames.get(j);
                    Map<String, String> sampleToValue = metadataNameToSampleToValue.get(tagName);
                    if(sampleToValue == null) {
                        sampleToValue = new HashMap<String, String>();
                        metadataNameToSampleToValue.put(tagName, sampleToValue);
                    }
                    // If two phenotypes select the same sample, the later one's value for a shared
                    // tag name replaces the earlier one.
                    sampleToValue.put(id, tagValue);
                }
            }
        }

        System.out.println("Found " + sampleIndices.size() + " samples");
        
        // IOUtil.toIntArray turns the ordered set into the column index array, so dataset columns
        // follow first-found order.
        Dataset dataset = reader.read(null, IOUtil.toIntArray(sampleIndices), true, true, false, false);
        reader.close();

        // One String column-metadata vector per tag name; names follows HashMap iteration order,
        // not spreadsheet order, and sets the annotation column order.
        Vector[] vectors = new Vector[metadataNameToSampleToValue.size()];
        String[] names = metadataNameToSampleToValue.keySet().toArray(new String[0]);
        for(int i = 0; i < names.length; i++) {
            String name = names[i];
            vectors[i] = MetadataUtil.addColumnVector(dataset.getColumnMetadata(), name, String.class);
        }
        Vector ids = dataset.getColumnMetadata().get(0);

        PrintWriter pw = new PrintWriter(new BufferedWriter(
                new FileWriter(argsp.getSampleAnnotationFile())));

        //Write column header
        pw.print("Name");
        for(int i = 0; i < names.length; i++) {
            String name = names[i];
            pw.print("\t");
            pw.print(name);
        }
        pw.println();

        // ids are the subset's own column ids, so row j of the annotation file lines up with
        // column j of the dataset.
        int ncols = ids.size();
        for(int j = 0; j < ncols; j++) {
            String id = (String)ids.getValue(j);

            pw.print(id);
            for(int i = 0; i < names.length; i++) {
                Map<String, String> sampleToValue = metadataNameToSampleToValue.get(names[i]);
                // A sample with no value for a tag, because its series lacked that column, gets
                // null in the vector and an empty cell in the file.
                String value = sampleToValue.get(id);
                vectors[i].setValue(j, value);
                pw.print("\t");
                pw.print(value == null ? "" : value);
            }
            pw.println();
        }
        pw.close();
        // Without --gct, the file goes to the directory from ScriptUtil.getOutputDir and is named
        // after the GRP file's base name.
        File outputFile = argsp.isOutputGctFile() ? argsp.getOutputGctFile() :
                          new File(ScriptUtil.getOutputDir(argsp), IOUtil.getBaseFileName(argsp.getGrpFile()));
        ProjectIO.writeProject(new DefaultProject(dataset), "gct", outputFile.getCanonicalPath(), true);
    }

    /**
     * No arguments prints help and exits with status 0; argument validation errors go to stderr,
     * while other exceptions propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        try {
            Cli<BgedXtractArgs> cli = CliFactory.createCli(BgedXtractArgs.class);
            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                System.exit(0);
            }
            BgedXtractArgs argsp = cli.parseArguments(args);
            new BgedXtract(argsp);
        } catch (ArgumentValidationException e) {
            System.err.println(e.getMessage());
        }
    }

}
