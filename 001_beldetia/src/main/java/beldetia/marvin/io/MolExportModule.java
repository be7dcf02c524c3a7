package beldetia.marvin.io;

import java.util.List;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Writes molecules in one format. {@link #open(String, MPropertyContainer)} parses the options
 * and returns the file header (or null), {@link #convert(Molecule)} returns one molecule as a
 * string or bytes, {@link #close()} returns the footer (or null).
 * <p>
 * Options common to every format: "+H" adds explicit hydrogens, "-H" removes them, "+a"
 * aromatizes, "-a" converts to Kekulé form.
 */
public abstract class MolExportModule {

    /** Buffer the converters may build their text in. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /** The format name. */
    protected String format;

    /** The option text after the colon. */
    protected String options = "";

    private int hydrogens;
    private int aromatic;

    /**
     * Parses "fmt:options" and returns the header of the output, or null.
     */
    public Object open(String fmtopts, MPropertyContainer pc) throws MolExportException {
        String fmt = fmtopts == null ? "" : fmtopts;
        int c = fmt.indexOf(':');
        format = c < 0 ? fmt : fmt.substring(0, c);
        options = c < 0 ? "" : fmt.substring(c + 1);
        try {
            parseOptions(options);
        } catch (IllegalArgumentException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        return null;
    }

    public Object open(String fmtopts) throws MolExportException {
        return open(fmtopts, null);
    }

    /**
     * Parses the option text: each option is handled by {@link #parseOption(String, int)};
     * unknown characters are skipped.
     */
    protected void parseOptions(String opts) {
        int i = 0;
        while (i < opts.length()) {
            char ch = opts.charAt(i);
            if (ch == ',' || Character.isWhitespace(ch)) {
                i++;
                continue;
            }
            int j = parseOption(opts, i);
            i = j > i ? j : i + 1;
        }
    }

    /**
     * Parses one option starting at index i and returns the index after it, or i if the option
     * is not known here. Subclasses handle their own options and call this for the common ones.
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        if (opts.startsWith("+H", i)) {
            hydrogens = 1;
            return i + 2;
        }
        if (opts.startsWith("-H", i)) {
            hydrogens = -1;
            return i + 2;
        }
        if (opts.startsWith("+a", i)) {
            aromatic = 1;
            return i + 2;
        }
        if (opts.startsWith("-a", i)) {
            aromatic = -1;
            return i + 2;
        }
        return i;
    }

    /**
     * Describes the options of the format (for option dialogs); the default adds nothing.
     */
    protected void getOptionDescriptors(String fmtname, String optnames, List l) {
    }

    /**
     * Sets whether explicit hydrogens are added (1), removed (-1) or left (0).
     */
    protected void setHydrogenize(int h) {
        hydrogens = h;
    }

    /**
     * Sets whether the molecule is aromatized (1), converted to Kekulé form (-1) or left (0).
     */
    protected void setAromatize(int a) {
        aromatic = a;
    }

    protected int getAromatize() {
        return aromatic;
    }

    protected int getHydrogenize() {
        return hydrogens;
    }

    /**
     * Returns the molecule to write: a copy with the common options applied.
     */
    protected Molecule preconvert(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        if (hydrogens > 0) {
            m.hydrogenize(true);
        } else if (hydrogens < 0) {
            m.hydrogenize(false);
        }
        if (aromatic > 0) {
            m.aromatize();
        } else if (aromatic < 0) {
            m.dearomatize();
        }
        return m;
    }

    /**
     * Converts one molecule: returns a String or a byte array (or an image for image formats).
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Returns the footer of the output, or null.
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * True if molecules without coordinates should get them (clean) before writing.
     */
    public boolean isCleanable() {
        return true;
    }

    public String getFormat() {
        return format;
    }

    public String getOptions() {
        return options;
    }
}
