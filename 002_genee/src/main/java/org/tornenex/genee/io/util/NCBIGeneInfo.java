/*
 * A command-line tool that extracts one taxon's gene rows from a gene_info table into a
 * tab-separated file. main parses options with jewel-cli, resolves the output path, writes a
 * report through ScriptUtil, and then runs the constructor, which does all the work. The
 * constructor reads the "#Format: " header to find the column positions of the requested fields.
 * It then streams the remaining lines, copying those fields from lines whose first field matches
 * the taxon.
 */
package org.tornenex.genee.io.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

import org.tornenex.genee.cmap.scripts.ScriptUtil;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Option;

public class NCBIGeneInfo {
    
    /**
     * Copies the columns named in outputFields from a gene_info file to a tab-separated file,
     * keeping only lines whose first field is taxonID. The header line is fixed to three names, so it
     * only matches the three fields that main passes.
     */
    public NCBIGeneInfo(String geneInfoFile, String outputFileName, String taxonID, String[] outputFields) throws Exception {
        BufferedReader br = null;
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(outputFileName)));  
            pw.println("gene_id\tgene_symbol\tgene_title");
            
            br = IOUtil.getBufferedReader(geneInfoFile);
            
            String header = br.readLine();
            // The first line must begin with "#Format: ", and the column names after it are split
            // on single spaces. Each name's position is then used as the index of the same column
            // in the tab-separated data lines.
            header = header.substring("#Format: ".length());
            String[] headerTokens = header.split(" ");
            
            int[] outputFieldIndices = new int[outputFields.length];
            // The value -1 marks a requested field not yet found in the header.
            Arrays.fill(outputFieldIndices, -1);
            
            Map<String, Integer> outputFieldNameToIndex = IOUtil.buildIndexMap(Arrays.asList(outputFields));
            for (int i = 0; i < headerTokens.length; i++) {
                Integer index = outputFieldNameToIndex.get(headerTokens[i]);
                if (index != null) {
                    // The map's value for a field name is its slot in outputFieldIndices, and the
                    // header position is stored there. For example, with the header "tax_id GeneID
                    // Symbol", GeneID maps to column 1. If a name appears twice in the header, the
                    // later position wins.
                    outputFieldIndices[index] = i;
                }
            }
            
            int nfields = outputFields.length;
            
            for (int i = 0; i < nfields; i++) {
                // Fails before reading any data if a requested field is absent from the header,
                // naming that field.
                if (outputFieldIndices[i] == -1) {
                    throw new IllegalArgumentException(outputFields[i] + " not found.");
                }
            }
            
            // Reused for every line and sized to the header, so each line's split fills one slot
            // per column.
            String[] tokens = new String[headerTokens.length];
            
            String s;
            while((s = br.readLine()) != null) {
                // Lines are selected by their first field, the taxon id.
                if (s.startsWith(taxonID + "\t")) {
                    IOUtil.split(s, tokens, '\t');
                    
                    for (int i = 0; i < nfields; i++) {
                        int index = outputFieldIndices[i];
                        // Tabs go only between fields, so each output line has exactly nfields
                        // columns and no trailing tab.
                        if (i > 0) {
                            pw.print("\t");
                        }
                        pw.print(tokens[index]);
                    }
                    
                    pw.println();
                }
            }
        }
        finally {
            // Both streams are closed whether or not parsing throws, with the reader closed first.
            if (br != null) {
                br.close();
            }
            if (pw != null) {
                pw.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String[] fields = {"GeneID", "Symbol", "description"};
        
        try {
            Cli<GeneInfoXTractArgs> cli = CliFactory.createCli(GeneInfoXTractArgs.class);

            if (args.length == 0) {
                System.out.println(cli.getHelpMessage());
                // With no arguments, the help text is printed and the process exits with status 0.
                System.exit(0);
            }

            final GeneInfoXTractArgs argsp = cli.parseArguments(args);

            // Without -o, the file is named after the taxon in the script output directory, e.g.
            // taxon 9606 gives "9606.txt".
            File outputFile = argsp.isOutputFile() ? argsp.getOutputFile() : new File(ScriptUtil.getOutputDir(argsp), argsp.getTaxonId() + ".txt");
            // write the report first
            ScriptUtil.createReport(outputFile, argsp);

            new NCBIGeneInfo(argsp.getGeneInfoFile(), 
                    outputFile.getCanonicalPath(), 
                    argsp.getTaxonId(),
                    fields);
        }
        catch (ArgumentValidationException e) {
            // Bad arguments are reported on standard error, and main then returns normally.
            System.err.println(e.getMessage());
        }
    }
    
    @CommandLineInterface(application = "gene_info_x")
    public static interface GeneInfoXTractArgs {

        @Option(longName = "gene_info", description="path to gene_info file (default /xchip/cogs/data/vdb/gene_info)", 
                defaultValue="/xchip/cogs/data/vdb/gene_info")
        String getGeneInfoFile();

        @Option (longName="output", 
                 shortName="o",
                 description="output file")
        File getOutputFile();
        
        /**
         * Tells whether -o was given, which main uses to choose the output path.
         */
        boolean isOutputFile();

        @Option (longName="taxon", shortName="t",
                description="taxon_id (default is 9606)", defaultValue="9606")
        String getTaxonId();

    }
    
}
