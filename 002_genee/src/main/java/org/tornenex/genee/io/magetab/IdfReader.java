/*
 * Reads a tab-separated file of field/value lines and keeps the values of a fixed set of field
 * names in a map sorted by field name. Each line is split at its first tab, and a later line with
 * the same field replaces the value from an earlier one.
 */
package org.tornenex.genee.io.magetab;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tornenex.genee.io.util.IOUtil;

public class IdfReader {

    /**
     * Field names are matched exactly, case included, against the text before the first tab.
     */
    private static final Set<String> FIELDS = new HashSet<String>(Arrays.asList(
            "Investigation Title",
            "Public Release Date",
            "PubMed ID",
            "Publication Title",
            "Experiment Description"));

    public static Map<String,String> read(String file) throws IOException {
        Map<String,String> map = new TreeMap<String,String>();
        try (BufferedReader br = IOUtil.getBufferedReader(file)) {
            String line;
            while ((line = br.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab != -1) {
                    String field = line.substring(0, tab);
                    if (FIELDS.contains(field)) {
                        String val = line.substring(tab + 1).trim();
                        // Values that are empty after trimming are skipped, so they never replace
                        // a value already stored.
                        if (!val.equals("")) {
                            map.put(field, val);
                        }
                    }
                }
            }
        }
        return map;
    }
}
