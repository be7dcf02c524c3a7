package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Names with fixed structures. The user dictionary is a text file with one entry per line: the
 * name, a tab and the structure (SMILES or any format MolImporter recognises); lines starting
 * with '#' are comments. The traditional dictionary is a plain stand-in for the lexicon of trivial
 * names (a large word list not served anywhere): a few common names written into this class.
 * Names are compared in their standardized form (see {@link Standardize}).
 */
public class Dictionary implements NameConverter {

    /** The default user dictionary file. */
    public static final String USER_PATH = DotfileUtil.getDotFile("n2s/user-dictionary.txt").getPath();

    private static final String[][] TRADITIONAL = {
        {"aspirin", "CC(=O)Oc1ccccc1C(=O)O"},
        {"acetylsalicylic acid", "CC(=O)Oc1ccccc1C(=O)O"},
        {"caffeine", "Cn1cnc2c1c(=O)n(C)c(=O)n2C"},
        {"paracetamol", "CC(=O)Nc1ccc(O)cc1"},
        {"acetaminophen", "CC(=O)Nc1ccc(O)cc1"},
        {"ibuprofen", "CC(C)Cc1ccc(cc1)C(C)C(=O)O"},
        {"nicotine", "CN1CCCC1c1cccnc1"},
        {"vanillin", "COc1cc(C=O)ccc1O"},
        {"water", "O"},
        {"DNS", "CN(C)c1cccc2c1cccc2S(=O)(=O)O"},
    };

    private static Dictionary traditional;
    private static Dictionary user;

    private final Map<String, String> entries = new HashMap<String, String>();
    private String path;

    private Dictionary(String path) {
        this.path = path;
        reloadDict();
    }

    public static synchronized Dictionary getTraditionalDict() {
        if (traditional == null) {
            traditional = new Dictionary(null);
        }
        return traditional;
    }

    /**
     * The user dictionary last set, or the default one.
     */
    public static synchronized Dictionary getUserDict() {
        if (user == null) {
            user = new Dictionary(USER_PATH);
        }
        return user;
    }

    /**
     * Sets the user dictionary file and returns it. The converter registered by N2S is the one
     * created first, so the entries are reloaded into it.
     */
    public static synchronized Dictionary getUserDict(String path) {
        Dictionary d = getUserDict();
        d.path = path;
        d.reloadDict();
        return d;
    }

    /**
     * Reads the entries again from the file (for the traditional dictionary, from this class).
     */
    public void reloadDict() {
        entries.clear();
        if (path == null) {
            for (String[] e : TRADITIONAL) {
                entries.put(Standardize.get(e[0]), e[1]);
            }
        } else {
            load(path);
        }
    }

    private void load(String file) {
        File f = new File(file);
        if (!f.isFile()) {
            return;
        }
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (line.startsWith("#") || tab <= 0) {
                        continue;
                    }
                    entries.put(Standardize.get(line.substring(0, tab).trim()), line.substring(tab + 1).trim());
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            System.err.println("Cannot read dictionary " + file + ": " + e.getMessage());
        }
    }

    /**
     * The entries: standardized names and their structures.
     */
    public Map<String, String> getEntries() {
        return new HashMap<String, String>(entries);
    }

    /**
     * The structure of the name, or null if it is not in the dictionary.
     */
    public Molecule convert(String name) throws NameFormatException {
        String structure = entries.get(Standardize.get(name));
        if (structure == null) {
            return null;
        }
        try {
            Molecule mol = MolImporter.importMol(structure);
            N2S.getState().common = true;
            return mol;
        } catch (MolFormatException e) {
            throw new NameFormatException("Invalid dictionary structure for " + name + ": " + structure);
        }
    }

    /**
     * Whole names only, so prefix mode is not supported.
     */
    public boolean setPrefixMode(boolean prefixMode) {
        return !prefixMode;
    }
}
