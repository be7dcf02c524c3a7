/*
 * Collects key/value pairs from the '!' header lines of a GEO SOFT text stream, stopping at the
 * sample table.
 */
package org.tornenex.genee.io.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GEOSoftFilePropsReader {

    private GEOSoftFilePropsReader() {

    }

    /**
     * A null keys set accepts every key; otherwise only the listed keys are kept. Values for a
     * repeated key are listed in file order.
     */
    public static Map<String, List<String>> getProperties(BufferedReader br, Set<String> keys) throws IOException {
        Map<String, List<String>> keyToValues = new HashMap<String, List<String>>();

        boolean sampleTableBegin = false;

        String line;
        while((line=br.readLine()) != null && !sampleTableBegin) {
            line = line.trim();
            if(line.length() > 0 && line.charAt(0) == '!') {
                // Returns as soon as this marker is read, leaving the reader on the table's first
                // line for the caller; otherwise reading runs to the end of the stream.
                if(line.equals("!sample_table_begin")) {
                    sampleTableBegin = true;
                    break;
                }
                else {
                    // Splits at the first '=', so "!a = b=c" gives key "a" and value "b=c".
                    int equals = line.indexOf('=');

                    // Lines without '=' carry no value and are skipped.
                    if(equals == -1) continue;

                    String key = line.substring(1, equals).trim();

                    if(keys != null && !keys.contains(key)) {
                        continue;
                    }

                    String value = line.substring(equals+1).trim();

                    List<String> values = keyToValues.get(key);
                    if(values == null) {
                        values = new ArrayList<String>();
                        keyToValues.put(key, values);
                    }
                    values.add(value);
                }
            }
        }

        return keyToValues;
    }
}
