package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.Dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Common names by canonical SMILES, from the name-to-structure dictionary (the first name of a
 * structure wins).
 */
class TraditionalDictionary {

    private static Map<String, String> names;

    private TraditionalDictionary() {
    }

    /**
     * The common name of the structure of the canonical SMILES, or null.
     */
    static synchronized String getTraditionalName(String smiles) {
        if (names == null) {
            names = new HashMap<String, String>();
            for (Map.Entry<String, String> e : Dictionary.getTraditionalDict().getEntries().entrySet()) {
                try {
                    String key = Util.getDictionarySmiles(MolImporter.importMol(e.getValue()));
                    if (!names.containsKey(key) || e.getKey().compareTo(names.get(key)) < 0) {
                        names.put(key, e.getKey());
                    }
                } catch (MolFormatException ex) {
                    // entries that cannot be read name nothing
                }
            }
        }
        return names.get(smiles);
    }
}
