/*
 * Builds a map from platform probe ID to upper-case gene symbol, and reads the organism name, in a
 * single pass inside the constructor. Header lines before the table-begin marker give the data row
 * count and the organism. The next line is the column header, from which a symbol column is
 * chosen. Then exactly that many data lines are read, each keyed by its first column.
 */
package org.tornenex.genee.io.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornenex.genee.io.util.IOUtil;

public class GEOPlatformParser {

    /**
     * Filled once by the constructor; a probe ID that appears twice keeps the symbol from its
     * later row.
     */
    private Map<String, String> idToSymbol;
    private String species;

    public GEOPlatformParser(String file) throws IOException {
        BufferedReader br = null;
        try {

            br = new BufferedReader(new InputStreamReader(IOUtil.getInputStream(file)));

            int rows = 0;

            String line;
            while((line = br.readLine()) != null) {
                if(line.startsWith("!Platform_data_row_count")) {
                    // Takes the text after the first '=', so "!Platform_data_row_count = 3" gives
                    // 3; if no such line appears, rows stays 0 and the map ends up empty.
                    rows = Integer.parseInt(line.substring(line.indexOf('=')+1).trim());
                }
                else if(line.startsWith("!Platform_organism")) {
                    species = line.substring(line.indexOf('=')+1).trim();
                }
                else if(line.startsWith("!platform_table_begin")) {
                    break;
                }
            }


            String header = br.readLine();

            List<String> platformHeaders = Arrays.asList(IOUtil.split(header));

            int geneSymbolIndex = -1;
            int size = platformHeaders.size();
            for (int i = 0; i < size; i++) {
                String field = platformHeaders.get(i).toLowerCase();
                // The first choice is a header holding both words in any case, such as "Gene
                // Symbol" or "GENE_SYMBOL".
                if(field.contains("gene") && field.contains("symbol")) {
                    geneSymbolIndex = i;
                    break;
                }

            }

            boolean multipart = false;
            if(geneSymbolIndex == -1) {
                // This is an exact, case-sensitive match; the column holds several fields
                // separated by "//", so multipart marks that the symbol must be cut out below.
                geneSymbolIndex = platformHeaders.indexOf("gene_assignment");
                multipart = geneSymbolIndex != -1;
            }
            if(geneSymbolIndex == -1) {
                // Last resort, tried in this priority order: the first header containing "symbol",
                // else one containing "hugo", else one containing "gene".
                String[] fieldNameContains = { "symbol", "hugo", "gene" };
                for (int j = 0; j < fieldNameContains.length; j++) {
                    if (geneSymbolIndex != -1) break;
                    String geneSymbolField = fieldNameContains[j];

                    int headerCount = platformHeaders.size();
                    for (int i = 0; i < headerCount; i++) {
                        String platformField = platformHeaders.get(i).toLowerCase();
                        if (platformField.contains(geneSymbolField)) {
                            geneSymbolIndex = i;
                            break;
                        }
                    }
                }
            }

            if(geneSymbolIndex == -1) {
                throw new IOException("Gene symbol not found for " + file + ". Headers are " + platformHeaders);
            }

            // Reused for every row and sized to the header's column count.
            String[] tokens = new String[platformHeaders.size()];
            int idIndex = 0;
            idToSymbol = new HashMap<String, String>();
            for(int i = 0; i < rows; i++) {
                line = br.readLine();

                IOUtil.split(line, tokens, '\t');

                String symbol = tokens[geneSymbolIndex].toUpperCase();

                if(multipart) {
                    // Upper-casing happens first, so the cut is made on upper-cased text: "NM_001
                    // // abc1 // note" yields "ABC1". A value without two "//" markers is kept
                    // whole.
                    int index1 = symbol.indexOf("//");
                    if(index1 != -1) {
                        int index2 = symbol.indexOf("//", index1 + 2);
                        if(index2 != -1) {
                            symbol = symbol.substring(index1 + 2, index2).trim();
                        }
                    }
                }

                idToSymbol.put(tokens[idIndex], symbol);
            }

        }
        finally {
            if(br != null) br.close();
        }

    }

    public Map<String, String> getIdToSymbol() {
        return idToSymbol;
    }

    public String getSpecies() {
        return species;
    }
}
