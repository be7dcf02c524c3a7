package beldetia.jchem.file;

import java.util.Vector;

/**
 * What the first records of a structure file tell: its format and the names
 * of its data fields (upper case, in the order first seen).
 * <p>
 * Format codes: 1 mol, 2 sdf, 3 smiles, 4 jtf, 5 rdf, 6 mrv, 7 rxn, 8 mol2,
 * 9 inchi, 11 smarts, 12 cxsmiles, 13 cxsmarts; 0 for any other format.
 */
public class FileInfo {

    private static final String[] FORMATS = {
        null, "mol", "sdf", "smiles", "jtf", "rdf", "mrv", "rxn", "mol2", "inchi", null,
        "smarts", "cxsmiles", "cxsmarts"
    };

    /** Names of the data fields of the file. */
    public Vector<String> fieldNames = new Vector<String>();

    private String formatString;
    private String fileName;
    private int recordCount;

    public FileInfo(String formatString, String fileName) {
        this.formatString = formatString;
        this.fileName = fileName;
    }

    /**
     * Returns the code of a format name; options after ':' are ignored.
     *
     * @param format a format name such as "sdf" or "smiles:u"
     * @return the code, 0 if the format has none
     */
    public static int getFormat(String format) {
        if (format == null) {
            return 0;
        }
        String name = format.toLowerCase();
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        for (int i = 0; i < FORMATS.length; i++) {
            if (name.equals(FORMATS[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Whether the format code is a one line per structure SMILES or SMARTS
     * format.
     */
    public static boolean isSmilesFormat(int format) {
        return format == 3 || format == 11 || format == 12 || format == 13;
    }

    /** The format code of the file. */
    public int getFormat() {
        return getFormat(formatString);
    }

    /** The format of the file as the reader named it, may be null. */
    public String getFormatString() {
        return formatString;
    }

    /** The path of the file, or null for a stream. */
    public String getFileName() {
        return fileName;
    }

    /** Number of records examined. */
    public int getRecordCount() {
        return recordCount;
    }

    void addRecord(Iterable<String> names) {
        recordCount++;
        for (String n : names) {
            String name = n.toUpperCase();
            if (!fieldNames.contains(name)) {
                fieldNames.addElement(name);
            }
        }
    }
}
