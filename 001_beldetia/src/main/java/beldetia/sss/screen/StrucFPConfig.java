package beldetia.sss.screen;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.smarts.SmartsPattern;

/**
 * The structural keys of a fingerprint: key structures as SMARTS, one a line in the
 * configuration text (structures given in other formats are converted to SMARTS).
 */
public class StrucFPConfig {

    private final List<String> keys = new ArrayList<String>();

    /**
     * Sets the key structures.
     *
     * @param structures the structures: SMARTS, or any format the importer reads
     * @param queryMode  whether structures of other formats are read as queries
     * @throws IllegalArgumentException if a structure cannot be read
     */
    public void setMolStrings(List<?> structures, boolean queryMode) {
        keys.clear();
        for (Object o : structures) {
            String s = String.valueOf(o).trim();
            if (s.length() == 0) {
                continue;
            }
            if (s.indexOf('\n') < 0 && isSmarts(s)) {
                keys.add(s);
                continue;
            }
            try {
                // the text as given: a molfile's first line (its name) may be empty
                byte[] data = String.valueOf(o).getBytes(StandardCharsets.UTF_8);
                MolImporter imp = new MolImporter(new ByteArrayInputStream(data));
                imp.setQueryMode(queryMode);
                Molecule m = imp.read();
                imp.close();
                if (m == null) {
                    throw new IllegalArgumentException("No structural key structure in: " + s);
                }
                // the keys match aromatized molecules: a ring drawn in Kekulé form is aromatized
                keys.add(m.toFormat("smarts:+a").trim());
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read structural key: " + e.getMessage(), e);
            }
        }
    }

    private static boolean isSmarts(String s) {
        try {
            SmartsPattern.create(s);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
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
