package beldetia.jchem.cartridge.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parsing of option values.
 */
public class OptUtil {

    private OptUtil() {
    }

    /**
     * Parses the userDefColMap option, <code>field:column;field:column...</code>,
     * which maps properties (SDF fields) of the inserted structures to columns.
     *
     * @return {field, column} pairs in order, or null when there are none
     */
    public static String[][] createField2ColNameMap(String userDefColMap) {
        if (userDefColMap == null) {
            return null;
        }
        List<String[]> l = new ArrayList<String[]>();
        StringTokenizer st = new StringTokenizer(userDefColMap, ";");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken().trim();
            if (pair.length() == 0) {
                continue;
            }
            int pos = pair.indexOf(':');
            if (pos == -1) {
                throw new IllegalArgumentException("Expected <field>:<column> in userDefColMap: " + pair);
            }
            l.add(new String[] {pair.substring(0, pos).trim(), pair.substring(pos + 1).trim()});
        }
        return l.isEmpty() ? null : l.toArray(new String[l.size()][]);
    }
}
