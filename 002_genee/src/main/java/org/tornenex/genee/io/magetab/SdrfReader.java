/*
 * Reads a tab-separated sample table and returns a list of string rows. The first array holds the
 * names of the kept columns, and each later array holds one line's values for those columns in the
 * same order. Columns are chosen from the header in two passes, first by prefix and then among
 * comment columns. Names are shortened to the text inside brackets and de-duplicated without
 * regard to case. After reading, values in the "Sample Name" column that start with "GSE" are cut
 * down to the part that starts at "GSM".
 */
package org.tornenex.genee.io.magetab;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tornenex.genee.io.util.IOUtil;

public class SdrfReader {

    public static List<String[]> read(String file) throws IOException {
        List<String[]> lines = new ArrayList<String[]>();
        try (BufferedReader br = IOUtil.getBufferedReader(file)) {

            // The first line must be the header row, since it is split straight away.
            String[] headerTokens = br.readLine().split("\t");
            TIntArrayList indices = new TIntArrayList();
            Set<String> names = new HashSet<String>();
            int headerLength = headerTokens.length;
            for (int i = 0; i < headerLength; i++) {
                String header = headerTokens[i];
                // Characteristics columns that mention BioSourceProvider are left out.
                if ((header.startsWith("Characteristics") && !header.contains("BioSourceProvider")) || header.startsWith("Factor Value") ||
                        header.startsWith("Sample Name") ||
                        header.startsWith("Scan Name") || header.startsWith("FactorValue")) {
                    String name = header;
                    // The name is checked twice, once as the full header and again after the
                    // bracket text is taken out. For example, "Characteristics[Age]" and "Factor
                    // Value[age]" both reduce to "age", and only the first of them is kept.
                    if (!names.contains(name.toLowerCase())) {
                        int open = name.indexOf('[');
                        if (open != -1) {
                            int close = name.indexOf(']');
                            if (close != -1) {
                                name = name.substring(open + 1, close);
                            }
                        }

                        if (!names.contains(name.toLowerCase())) {
                            names.add(name.toLowerCase());
                            // Rewriting the header token in place is what puts the short name into
                            // the output's first row.
                            headerTokens[i] = name;
                            indices.add(i);
                        }
                    }
                }
            }

            // This pass runs after the first, so a comment column is kept only if its bracket name
            // is not already taken. Kept comment columns come after all first-pass columns in the
            // output.
            for (int i = 0, commentLength = headerTokens.length; i < commentLength; i++) {
                String header = headerTokens[i];
                if (header.startsWith("Comment")) {
                    String name = header;
                    int open = name.indexOf('[');
                    if (open != -1) {
                        int close = name.indexOf(']');
                        if (close != -1) {
                            name = name.substring(open + 1, close);

                            if ("Sample_description".equals(name) || "Sample_source_name".equals(name)) {
                                if (!names.contains(name.toLowerCase())) {
                                    headerTokens[i] = name;
                                    indices.add(i);
                                    names.add(name.toLowerCase());
                                }
                            }
                        }
                    }
                }
            }

            int[] columns = indices.toArray();
            // Sized to the full header so that the split can fill every column; only the chosen
            // indices are copied out.
            String[] tokens = new String[headerTokens.length];
            String[] columnNames = new String[columns.length];
            int columnCount = columns.length;
            int j = 0;
            for (; j < columnCount; j++) {
                columnNames[j] = headerTokens[columns[j]];
            }
            lines.add(columnNames);

            String s;
            String val;
            while ((s = br.readLine()) != null) {
                IOUtil.split(s, tokens, '\t');
                String[] line = new String[columns.length];
                int lineColumnCount = columns.length;
                for (j = 0; j < lineColumnCount; j++) {
                    val = tokens[columns[j]];
                    line[j] = val;
                }
                lines.add(line);
            }

            // Looks up the exact name "Sample Name", which only stays as is when that header had
            // no brackets. The loop also visits the header row, whose value does not start with
            // "GSE" and so is left unchanged.
            int sampleNameIndex = Arrays.asList(lines.get(0)).indexOf("Sample Name");
            if (sampleNameIndex != -1) {
                for (int i = 0, size = lines.size(); i < size; i++) {
                    String[] line = lines.get(i);
                    val = line[sampleNameIndex];
                    if (val.startsWith("GSE")) {
                        int gsmIndex = val.indexOf("GSM");
                        int end = val.length();
                        // For example, "GSE123 GSM456 sample" has "GSM" at index 7, and trimming
                        // the suffix leaves "GSM456".
                        if (val.endsWith(" sample")) {
                            end -= " sample".length();
                        }
                        val = val.substring(gsmIndex, end);
                        line[sampleNameIndex] = val;
                    }
                }
            }
        }

        return lines;
    }


}
