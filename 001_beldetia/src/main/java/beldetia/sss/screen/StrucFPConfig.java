package beldetia.sss.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The structural keys of a fingerprint: key structures as SMARTS, one a line in the
 * configuration text.
 */
public class StrucFPConfig {

    private final List<String> keys = new ArrayList<String>();

    /**
     * Sets the key structures.
     *
     * @param structures the structures (SMILES or SMARTS strings)
     * @param queryMode  whether they are read as queries (SMARTS); they are kept as given
     */
    public void setMolStrings(List<?> structures, boolean queryMode) {
        keys.clear();
        for (Object o : structures) {
            String s = String.valueOf(o).trim();
            if (s.length() > 0) {
                keys.add(s);
            }
        }
    }

    /**
     * Returns the configuration text: the keys one a line.
     */
    public String getConfig() {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the number of ints that hold one bit for each key.
     */
    public int getNumberOfIntegersNeeded() {
        return (keys.size() + 31) / 32;
    }

    /**
     * Returns the keys of a configuration text (none for null).
     */
    static String[] parseConfig(String config) {
        List<String> l = new ArrayList<String>();
        if (config != null) {
            for (String s : config.split("\r?\n")) {
                if (s.trim().length() > 0) {
                    l.add(s.trim());
                }
            }
        }
        return l.toArray(new String[l.size()]);
    }
}
