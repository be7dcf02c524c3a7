/*
 * Loads gene locations from one or more tabular files and writes them out as a tab-separated
 * annotation file. Each file is described by the column positions of its chromosome, name, start,
 * end and strand. Files are registered with addFile, and read() parses them in that order,
 * appending entries to one shared list that writeGeneAnnotationsFile then writes out. Calling
 * read() twice appends every entry again. getDefaultInstance builds an instance with two fixed
 * files and reads them.
 */
package org.tornenex.genee.io.matrix;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;

public class RefSeq {

    /**
     * Filled by read() and never cleared; getEntries returns this same list.
     */
    private List<RefSeqEntry> entries = new ArrayList<RefSeqEntry>();

    /**
     * Only addFile adds to this list, and addFile is private, so files can be registered only from
     * inside the class.
     */
    private List<RefSeqFile> files = new ArrayList<RefSeqFile>();


    public List<RefSeqEntry> getEntries() {
        return entries;
    }

    public void read() throws IOException {
        for (RefSeqFile f : files) {
            read(f);
        }
    }

    public void writeGeneAnnotationsFile(String outputFile) throws IOException {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
            // Writes a header line, then one line per entry in list order, with the chromosome as
            // a number.
            pw.println("Name\tChromosome\tStrand\tLocation Start\tLocation End");
            for (RefSeqEntry e : entries) {
                pw.print(e.gene);
                pw.print("\t");
                pw.print(e.chromosome);
                pw.print("\t");
                pw.print(e.strand);
                pw.print("\t");
                pw.print(e.start);
                pw.print("\t");
                pw.print(e.end);
                pw.println();
            }
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    private void addFile(RefSeqFile f) {
        files.add(f);
    }

    private void read(RefSeqFile rf) throws IOException {
        String file = rf.file;
        int chromosomeColumnIndex = rf.chromosomeColumnIndex;
        int nameColumnIndex = rf.nameColumnIndex;
        int startColumnIndex = rf.startColumnIndex;
        int endColumnIndex = rf.endColumnIndex;
        int strandColumnIndex = rf.strandColumnIndex;

        Array2DContentHandler handler = new Array2DContentHandler();
        // The reader fills the handler during construction, and the rows are then taken from the
        // handler.
        new ExcelReader(file, handler);

        String[][] data = handler.getData();
        for (String[] array : data) {
            String chr = array[chromosomeColumnIndex];
            // Drops the first three characters of the chromosome name and anything from the first
            // underscore on. For example, "chr6_cox_hap1" becomes "6" and "chrUn_gl000211" becomes
            // "Un".
            chr = chr.substring(3);
            int underscore = chr.indexOf('_');
            if (underscore != -1) {
                chr = chr.substring(0, underscore);
            }

            int chromosome;
            // X and Y become 23 and 24, and rows for "Un" and "M" are skipped. Any other name must
            // parse as an integer, or the whole read throws.
            if (chr.equals("X")) {
                chromosome = 23;
            } else if (chr.equals("Y")) {
                chromosome = 24;
            } else if (chr.equals("Un") || chr.equals("M")) {
                continue;
            } else {
                chromosome = Integer.parseInt(chr);
            }
            String gene = array[nameColumnIndex];
            // Start and end are stored exactly as they appear in the file.
            int start = Integer.parseInt(array[startColumnIndex]);
            int end = Integer.parseInt(array[endColumnIndex]);
            String strand = array[strandColumnIndex];
            entries.add(new RefSeqEntry(start, end, chromosome, gene, strand));
        }
    }

    /**
     * Reads both files right away, so it throws if either one cannot be read.
     */
    public static RefSeq getDefaultInstance() throws IOException {
        RefSeq rf = new RefSeq();
        // The constructor takes its arguments in the order chromosome, strand, start, end, name.
        // Here the chromosome is column 1 and the name is column 4; in the next file the name is
        // column 0.
        rf.addFile(new RefSeqFile("/Users/someuser/datasets/wgRna.txt", 1, 6, 2, 3, 4));
        rf.addFile(new RefSeqFile("/Users/someuser/datasets/refFlat.txt", 2, 3, 4, 5, 0));
        rf.read();
        return rf;
    }

    public static class RefSeqEntry {
        public int start;
        public int end;
        public int chromosome;
        public String gene;
        public String strand;

        public RefSeqEntry(int start, int end, int chromosome, String gene, String strand) {
            this.start = start;
            this.end = end;
            this.chromosome = chromosome;
            this.gene = gene;
            this.strand = strand;
        }
    }

    /**
     * Column positions are zero-based indexes into each row array read from the file.
     */
    public static class RefSeqFile {
        private String file;
        private int chromosomeColumnIndex;
        private int strandColumnIndex;
        private int startColumnIndex;
        private int endColumnIndex;
        private int nameColumnIndex;

        public RefSeqFile(String file, int chromosomeColumnIndex, int strandColumnIndex, int startColumnIndex, int endColumnIndex, int nameColumnIndex) {
            this.file = file;
            this.chromosomeColumnIndex = chromosomeColumnIndex;
            this.strandColumnIndex = strandColumnIndex;
            this.startColumnIndex = startColumnIndex;
            this.endColumnIndex = endColumnIndex;
            this.nameColumnIndex = nameColumnIndex;
        }
    }

    /**
     * Writes the default instance's entries to a fixed output file.
     */
    public static void main(String[] args) throws IOException {
        getDefaultInstance().writeGeneAnnotationsFile("/Users/someuser/datasets/refseq-annotations.txt");
    }

}
