package beldetia.formats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.formats.recognizer.Recognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;

/**
 * Format names, options and guessing.
 */
public final class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * Returns the format of a name ("sdf", also "sdf:options"), null if unknown.
     */
    public static MFileFormat getFormat(String fmt) {
        if (fmt == null) {
            return null;
        }
        String name = splitFormatAndOptions(fmt)[0].toLowerCase(Locale.ENGLISH);
        for (MFileFormat f : MFileFormat.getAll()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        if (name.equals("mol:v3") || name.equals("mol3") || name.equals("molv3")) {
            return MFileFormat.MOL;
        }
        if (name.equals("sdf3") || name.equals("sdfv3")) {
            return MFileFormat.SDF;
        }
        if (name.equals("jpg")) {
            return MFileFormat.JPEG;
        }
        if (name.equals("bmp")) {
            return MFileFormat.MSBMP;
        }
        return null;
    }

    /**
     * Returns the format of a file extension, null if unknown.
     */
    public static MFileFormat getFormatByExtension(String ext) {
        if (ext == null) {
            return null;
        }
        for (MFileFormat f : MFileFormat.getAll()) {
            if (f.hasExtension(ext)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the formats with the given extension (null: any) whose flags, masked by mask, equal
     * value. For example value F_EXPORT, mask F_EXPORT|F_IMAGE|F_INTERNAL gives the formats
     * offered for saving structures.
     */
    public static MFileFormat[] findFormats(String ext, long value, long mask) {
        return MFileFormat.find(ext, value, mask);
    }

    /**
     * Splits "format:options" into {format, options}; options are null if there is no colon.
     */
    public static String[] splitFormatAndOptions(String fmt) {
        if (fmt == null) {
            return new String[] {null, null};
        }
        int c = fmt.indexOf(':');
        if (c < 0) {
            return new String[] {fmt, null};
        }
        return new String[] {fmt.substring(0, c), fmt.substring(c + 1)};
    }

    /**
     * Splits "file:format:options" (or a structure string followed by ":format") into
     * {file, format with options}. The second element is null if no known format follows.
     */
    public static String[] splitFileAndOptions(String s) {
        if (s == null) {
            return new String[] {null, null};
        }
        if (new File(s).exists()) {
            return new String[] {s, null};
        }
        int from = 0;
        while (true) {
            int c = s.indexOf(':', from);
            if (c < 0) {
                return new String[] {s, null};
            }
            String rest = s.substring(c + 1);
            String fmt = splitFormatAndOptions(rest)[0];
            // a drive letter ("C:\...") is no format
            boolean drive = c == 1 && Character.isLetter(s.charAt(0)) && (rest.startsWith("\\") || rest.startsWith("/"));
            if (!drive && getFormat(fmt) != null) {
                return new String[] {s.substring(0, c), rest};
            }
            from = c + 1;
        }
    }

    /**
     * Returns the format of a file name whose content cannot be recognized (names, SMARTS,
     * sketch files), null if the format can be guessed from the content.
     */
    public static String getUnguessableFormat(String fname) {
        if (fname == null) {
            return null;
        }
        String n = fname.toLowerCase(Locale.ENGLISH);
        if (n.endsWith(".gz")) {
            return null;
        }
        int dot = n.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = n.substring(dot + 1);
        for (MFileFormat f : new MFileFormat[] {MFileFormat.NAME, MFileFormat.SMARTS, MFileFormat.CXSMARTS,
            MFileFormat.SKC, MFileFormat.GJF, MFileFormat.CUBE, MFileFormat.GOUT}) {
            if (f.hasExtension(ext)) {
                return f.getName();
            }
        }
        return null;
    }

    /**
     * True if the string is a URL or looks like a file name (the file exists, or the name
     * ends with a known molecule file extension).
     */
    public static boolean isURLOrFileName(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }
        if (s.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*") || s.startsWith("file:")) {
            return true;
        }
        if (s.indexOf('\n') >= 0) {
            return false;
        }
        if (new File(s).exists()) {
            return true;
        }
        int dot = s.lastIndexOf('.');
        if (dot > 0 && dot < s.length() - 1) {
            String ext = s.substring(dot + 1).toLowerCase(Locale.ENGLISH);
            if (ext.matches("[a-z][a-z0-9]{0,7}") && (getFormatByExtension(ext) != null || ext.equals("gz")
                    || ext.equals("csv"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if molecules written in the format should get coordinates first.
     */
    public static boolean isOutputCleanable(String fmt) {
        MFileFormat f = getFormat(fmt);
        if (f == null || !f.isExportable()) {
            return false;
        }
        MolExportModule m = f.createExportModule();
        return m != null && m.isCleanable();
    }

    /**
     * Returns a record reader for the stream's format.
     */
    public static MRecordReader createRecordReader(MolInputStream mis, String opts) throws IOException {
        MFileFormat f = getFormat(mis.getFormat());
        if (f == null) {
            throw new MolFormatException("Unknown format: " + mis.getFormat());
        }
        MRecordReader r = f.createRecordReader(mis, opts);
        if (r == null) {
            throw new MolFormatException("Format " + f.getName() + " cannot be read by records");
        }
        return r;
    }

    /**
     * Splits a line of a structure table (jtf) file into its tab-separated fields.
     */
    public static String[] getJTFFields(String line) {
        List<String> l = new ArrayList<String>();
        int from = 0;
        while (true) {
            int t = line.indexOf('\t', from);
            if (t < 0) {
                l.add(line.substring(from));
                break;
            }
            l.add(line.substring(from, t));
            from = t + 1;
        }
        return l.toArray(new String[l.size()]);
    }

    // ------------------------------------------------------------------ guessing

    /**
     * Guesses the format of data from its first bytes and the file name.
     *
     * @return the format name ("sdf", "smiles", ...); "smiles" if nothing else fits
     */
    public static String guessFormat(byte[] head, String path) {
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b) {
            return "gzip";
        }
        if (head.length >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        }
        if (head.length >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
            return "jpeg";
        }
        // skc: the version record (code 1, length 3) and then the section start (code 2)
        if (head.length >= 5 && head[0] == 1 && head[1] == 3 && head[2] == 0 && head[4] == 2) {
            return "skc";
        }
        String ext = null;
        if (path != null) {
            String n = new File(path).getName();
            int dot = n.lastIndexOf('.');
            if (dot > 0) {
                ext = n.substring(dot + 1).toLowerCase(Locale.ENGLISH);
            }
        }
        String byContent = guessText(head);
        if (byContent != null) {
            return byContent;
        }
        if (ext != null) {
            MFileFormat f = getFormatByExtension(ext);
            if (f != null && f.isImportable()) {
                return f.getName();
            }
        }
        return "smiles";
    }

    private static String guessText(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1);
        String trimmed = text.replaceFirst("^(\\uFEFF|\\u00EF\\u00BB\\u00BF)", "").trim();
        if (trimmed.length() == 0) {
            return null;
        }
        for (int i = 0; i < Math.min(64, text.length()); i++) {
            char c = text.charAt(i);
            if (c < 9 || (c > 13 && c < 32)) {
                return null;
            }
        }
        String[] lines = trimmed.split("\r\n|\r|\n", -1);
        String first = lines[0].trim();
        if (first.startsWith("<?xml") || first.startsWith("<cml") || first.startsWith("<MDocument")
                || first.startsWith("<molecule") || first.startsWith("<reaction")) {
            if (trimmed.contains("<svg")) {
                return "svg";
            }
            if (trimmed.contains("<cml") || trimmed.contains("<MDocument") || trimmed.contains("<molecule")) {
                return "mrv";
            }
            return null;
        }
        if (first.startsWith("<svg")) {
            return "svg";
        }
        if (first.startsWith("$RDFILE")) {
            return "rdf";
        }
        if (first.startsWith("$RXN")) {
            return "rxn";
        }
        if (first.startsWith("InChI=")) {
            return "inchi";
        }
        if (trimmed.contains("Entering Gaussian System") || trimmed.contains("Gaussian, Inc.")) {
            return "gout";
        }
        // molfile: the counts line (4th line) ends with V2000/V3000 or the data holds "M  END"
        String[] raw = text.split("\r\n|\r|\n", -1);
        boolean molfile = raw.length > 3 && (raw[3].trim().endsWith("V2000") || raw[3].trim().endsWith("V3000"));
        if (!molfile) {
            molfile = text.contains("\nM  END") && !first.contains(" ") || text.contains("\nM  V30 BEGIN CTAB");
        }
        if (molfile) {
            return text.contains("$$$$") || text.contains("\n> ") || text.contains("\n>  <") ? "sdf" : "mol";
        }
        if (trimmed.contains("@<TRIPOS>")) {
            return "mol2";
        }
        if (first.contains("CD_STRUCTURE") && first.indexOf('\t') >= 0) {
            return "jtf";
        }
        if (isXyz(lines)) {
            return "xyz";
        }
        String tok = first.split("[ \t]", 2)[0];
        if (looksLikeSmiles(tok)) {
            if (first.length() > tok.length() && first.substring(tok.length()).trim().startsWith("|")) {
                return "cxsmiles";
            }
            return "smiles";
        }
        RecognizerList rl = new RecognizerList();
        Recognizer d2s = RecognizerList.create("beldetia.marvin.io.formats.d2s.D2SRecognizer", "d2s");
        if (d2s != null) {
            rl.add("d2s", d2s);
            for (int i = 0; i < lines.length && rl.contains("d2s"); i++) {
                d2s.tryToRecognize(lines[i], i, rl);
            }
            if (rl.contains("d2s") && lines.length > 1) {
                return "d2s";
            }
        }
        return null;
    }

    private static boolean isXyz(String[] lines) {
        if (lines.length < 3 || !lines[0].trim().matches("\\d+")) {
            return false;
        }
        return lines[2].trim().matches("[A-Za-z]{1,3}\\s+[-+0-9.eE]+\\s+[-+0-9.eE]+\\s+[-+0-9.eE]+.*");
    }

    /**
     * True if the text parses as a SMILES (or reaction SMILES) string.
     */
    static boolean looksLikeSmiles(String s) {
        if (s.length() == 0 || !s.matches("[A-Za-z0-9@+\\-\\[\\]()=#%/\\\\.:*$~>]+")) {
            return false;
        }
        try {
            new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(s);
            return true;
        } catch (Exception e) {
            return s.contains(">") && !s.startsWith(">");
        }
    }
}
