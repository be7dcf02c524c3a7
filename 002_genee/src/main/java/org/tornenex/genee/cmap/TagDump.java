/*
 * Command-line tool that builds an index from annotation values to the dataset files that contain
 * them. It walks a dataset folder for tag spreadsheets and reads each one. It takes every column
 * whose header starts with "p:" and records the file's base name under each non-missing cell
 * value. The resulting map is written as one line per value: the value, a tab, then the
 * comma-separated file names.
 */
package org.tornenex.genee.cmap;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.DirectoryWalker;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class TagDump {

    public static void main(String[] args) throws Exception {
        try {
            final Cli<TagDumpArgs> cli = CliFactory.createCli(TagDumpArgs.class);
            final TagDumpArgs argsp = cli.parseArguments(args);

            final File outputFile = new File(argsp.getOutputFile());
            final String datasetFolder = argsp.getGseOrBseFolder();

            // Keys are sorted and case-insensitive, so values that differ only in letter case
            // share one entry, and the output is alphabetical.
            final Map<String, List<String>> tagToGses = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            final List<File> tagFiles = new TagFileWalker().list(new File(datasetFolder));
            for(final File tagFile : tagFiles) {
                final String[][] tagFileData = ((Array2DContentHandler) new ExcelReader(tagFile.getCanonicalPath(), 1,
                            new Array2DContentHandler())
                            .getContentHandler()).getData();

                final String[] header = tagFileData[0];
                final TIntArrayList pColumns = new TIntArrayList();
                for(int i=0; i < header.length; i++) {
                    // The prefix test ignores case, so columns headed P: count as well as p:.
                    if(header[i].toLowerCase().startsWith("p:"))
                        pColumns.add(i);
                }
                final int ntags = pColumns.size();
                for(int tagIndex=0; tagIndex < ntags; tagIndex++) {
                    final int tagColumnIndex = pColumns.getQuick(tagIndex);
                    final String tagName = header[tagColumnIndex].substring(("p:").length()).trim();
                    final int nsamples = tagFileData.length;
                    // Row 0 is the header, so data starts at 1; a name is added once per matching
                    // cell, so a file can appear more than once in a value's list.
                    for(int i=1; i < nsamples; i++) {
                        final String[] row = tagFileData[i];
                        final String value = row[tagColumnIndex].trim();

                        // Empty cells and -666 are treated as missing values and skipped.
                        if(!(value.equals("") || value.equals("-666"))) {
                            List<String> gses = tagToGses.get(value);
                            if(gses == null) {
                                gses = new ArrayList<String>();
                                tagToGses.put(value, gses);
                            }
                            gses.add(IOUtil.getBaseFileName(tagFile));
                        }
                    }
                }
            }

            // Any existing output file is overwritten, and lines follow the map's key order.
            final PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));

            for(final String tag : tagToGses.keySet()) {
                pw.print(tag);
                pw.print("\t");
                final List<String> gses = tagToGses.get(tag);
                final int size = gses.size();
                for(int i=0; i < size; i++) {
                    if(i > 0)
                        pw.print(", ");
                    pw.print(gses.get(i));
                }
                pw.println();
            }
            pw.close();
        } catch (ArgumentValidationException e) {
            // A parse failure ends the run with only the message and writes no output file.
            System.err.println(e.getMessage()); // invalid command line argument
        }
    }

    /**
     * Finds tag files exactly two levels down: files inside the dataset folder's subfolders whose
     * names contain _tag in any letter case.
     */
    private static class TagFileWalker extends DirectoryWalker {

        public TagFileWalker() {
            // No file filter is given, and a depth limit of 2 stops the walk below the subfolders.
            super(null, 2);
        }

        public List<File> list(final File startDirectory) throws IOException {
            final List<File> results = new ArrayList<File>();
            walk(startDirectory, results);
            return results;
        }

        protected File[] filterDirectoryContents(final File directory, final int depth, final File[] files)
                throws IOException {
            // The top folder is listed unfiltered so every subfolder is entered; below it only
            // names containing _tag are kept, which also drops nested directories that do not
            // match.
            if(depth == 0)
                return files;

            final List<File> tags = new ArrayList<File>();
            for(int i=0, length = files.length; i < length; i++) {
                final File file = files[i];
                final String name = file.getName();
                if(name.toLowerCase().contains("_tag")) {
                    tags.add(file);
                }
            }
            return tags.toArray(new File[tags.size()]);
        }

        protected void handleFile(File file, int depth, Collection results) {
            // Files lying directly in the top folder are at depth 1 and are ignored.
            if(depth == 2)
                results.add(file);
        }
    }

    @CommandLineInterface(application = "tag_dump")
    public static interface TagDumpArgs {

        @Option(shortName = "d", longName = "dataset", description = "the dataset folder (most likely either /xchip/cogs/bged/GSE or /xchip/cogs/bged/BSE)",
                defaultValue = "/xchip/cogs/bged/GSE")
        String getGseOrBseFolder();

        @Option(shortName = "o", description = "the output file (default is tag_dump.tab)", defaultValue = "tag_dump.tab")
        String getOutputFile();

        @Option(helpRequest = true, description = "display help", shortName = "h", longName = "help")
        boolean getHelp();
    }
}
