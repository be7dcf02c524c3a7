/*
 * Reads each added table into one sample-by-gene grid that persists across calls, then writes that
 * grid as tab-separated text. add reads the file as a 2-D string array whose first row is the
 * header. It finds the gene and sample columns and records one value per sample and gene for every
 * later row. save writes a header of every gene seen, followed by one line per sample. Calls to
 * add accumulate, so save belongs after the last add.
 */
package org.tornenex.genee.cmdline;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;

/**
 * Convert maf files into a simple sample-by-gene text file.
 *
 */
public class MafToSampleInfo implements MafConcat {

    /**
     * Genes from all added files; a TreeSet, so output columns come out in sorted order.
     */
    private Set<String> genes;
    /**
     * Sample id to gene to value, filled by add and read by save; sample rows are written in
     * HashMap order, not sorted.
     */
    private Map<String, Map<String, String>> sampleToGeneToValue = new HashMap<String, Map<String, String>>();

    public MafToSampleInfo() {
        genes = new TreeSet<String>();
    }

    @Override
    public void add(String mafFile) throws IOException {
        String[][] data = ((Array2DContentHandler) new ExcelReader(mafFile, new Array2DContentHandler())
                .getContentHandler()).getData();
        List<String> header = Arrays.asList(data[0]);
        int geneSymbolColumn = header.indexOf("Hugo_Symbol");
        // A missing Hugo_Symbol column fails the whole file before any of its rows are stored.
        if (geneSymbolColumn == -1) {
            throw new IOException("Hugo_Symbol not found");
        }
        int sampleIdColumn = header.indexOf("Tumor_Sample_Barcode");
        // Array_ID is tried only when Tumor_Sample_Barcode is absent; the exception is thrown only
        // if both are missing.
        if (sampleIdColumn == -1) {
            System.out.println("Using Array_ID");
            sampleIdColumn = header.indexOf("Array_ID");
        }
        if (sampleIdColumn == -1) {
            throw new IOException("Array_ID not found");
        }
        // Each row is stored under the sample id read from its sample-id column.
        String sampleId;
        // These columns are optional; an index of -1 makes the value an empty string below.
        int variantClassificationColumn = header.indexOf("Variant_Classification");
        int dnaChangeColumn = header.indexOf("Genome_Change");
        int proteinChangeColumn = header.indexOf("Protein_Change");
        int amino_acid_change_WUColumn = header.indexOf("amino_acid_change_WU");
        int length = data.length;
        // Starts at 1 to skip the header row.
        for (int i = 1; i < length; i++) {
            String[] row = data[i];
            sampleId = row[sampleIdColumn];

            Map<String, String> geneToValue = sampleToGeneToValue.get(sampleId);
            if (geneToValue == null) {
                geneToValue = new HashMap<String, String>();
                sampleToGeneToValue.put(sampleId, geneToValue);
            }

            String gene = row[geneSymbolColumn];
            genes.add(gene);

            String proteinChange = proteinChangeColumn == -1 ? "" : row[proteinChangeColumn];
            String dnaChange = dnaChangeColumn == -1 ? "" : row[dnaChangeColumn];
            String variantClassification = variantClassificationColumn == -1 ? "" : row[variantClassificationColumn];
            String amino_acid_change_WU = amino_acid_change_WUColumn == -1 ? "" : row[amino_acid_change_WUColumn];

            // The first non-empty value wins, in this order: Protein_Change, amino_acid_change_WU,
            // Genome_Change, then Variant_Classification. For example, an empty protein change
            // with a non-empty genome change stores the genome change.
            String geneValue;
            if (!proteinChange.equals("")) {
                geneValue = proteinChange;
            } else if (!amino_acid_change_WU.equals("")) {
                geneValue = amino_acid_change_WU;
            } else if (!dnaChange.equals("")) {
                geneValue = dnaChange;
            } else {
                geneValue = variantClassification;
            }

            // A later row for the same sample and gene replaces the earlier value, so only the
            // last listed mutation per gene survives.
            geneToValue.put(gene, geneValue);
        }
    }

    @Override
    public void save(String file) throws IOException {
        // ".maf.txt" is appended to the given name.
        PrintWriter pw = new PrintWriter(file + ".maf.txt");
        pw.print("Id");
        for (String gene : genes) {
            pw.print("\t");
            pw.print(gene);
        }
        pw.println();
        for (String sample : sampleToGeneToValue.keySet()) {
            pw.print(sample);
            Map<String, String> geneToValue = sampleToGeneToValue.get(sample);
            for (String gene : genes) {
                pw.print("\t");
                String geneValue = geneToValue.get(gene);
                // A gene with no value for this sample prints an empty cell, so every line has as
                // many tabs as the header.
                pw.print(geneValue == null ? "" : geneValue);
            }
            pw.println();
        }
        pw.close();
    }
}
