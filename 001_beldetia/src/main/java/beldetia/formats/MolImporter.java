package beldetia.formats;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Reads molecules from files, streams and strings. The format is named ("sdf", "smiles:q") or
 * guessed from the data; gzip compressed data is unpacked. Each format is read by its import
 * module ({@link MFileFormat}); multi-record files are read record by record, which lets the
 * importer skip and seek.
 */
public class MolImporter implements MoleculeImporterIface, Closeable, Iterable<Molecule> {

    private MolInputStream mis;
    private MFileFormat format;
    private String options;
    private MolImportModule module;
    private MRecordReader reader;
    private String path;
    private boolean streamStarted;
    private boolean eof;
    private boolean docRead;
    private boolean queryMode;
    private boolean grabbing;
    private String grabbed;
    private int recordIndex;
    private final List<long[]> recordStarts = new ArrayList<long[]>();

    // ------------------------------------------------------------------ constructors

    /**
     * Opens a file (or URL); the format is guessed. "file:fmt:options" names the format.
     */
    public MolImporter(String path) throws MolFormatException, IOException {
        this(path, null);
    }

    /**
     * Opens a file (or URL) in the given format (null: guessed).
     */
    public MolImporter(String path, String fmt) throws MolFormatException, IOException {
        String p = path;
        String f = fmt;
        if (f == null && !new File(path).exists()) {
            String[] fo = MFileFormatUtil.splitFileAndOptions(path);
            if (fo[1] != null) {
                p = fo[0];
                f = fo[1];
            }
        }
        InputStream is;
        if (p.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*")) {
            is = new URL(p).openStream();
        } else {
            is = new FileInputStream(p);
        }
        boolean opened = false;
        try {
            if (f == null) {
                f = MFileFormatUtil.getUnguessableFormat(p);
            }
            init(new MolInputStream(is, f, null, p));
            opened = true;
        } finally {
            if (!opened) {
                is.close();
            }
        }
    }

    public MolImporter(File f) throws MolFormatException, IOException {
        this(f, null);
    }

    public MolImporter(File f, String fmt) throws MolFormatException, IOException {
        this(f.getPath(), fmt);
    }

    public MolImporter(InputStream is) throws MolFormatException, IOException {
        this(is, null, null);
    }

    public MolImporter(InputStream is, String fmt) throws MolFormatException, IOException {
        this(is, fmt, null);
    }

    /**
     * @param is the data
     * @param fmt format with options, null to guess
     * @param enc character encoding, null for UTF-8
     */
    public MolImporter(InputStream is, String fmt, String enc) throws MolFormatException, IOException {
        init(is instanceof MolInputStream && fmt == null ? (MolInputStream) is : new MolInputStream(is, fmt, enc, null));
    }

    public MolImporter(MolInputStream mis) throws MolFormatException, IOException {
        init(mis);
    }

    private void init(MolInputStream in) throws MolFormatException, IOException {
        if ("gzip".equals(in.getFormat())) {
            String p = in.getPath();
            if (p != null && p.toLowerCase().endsWith(".gz")) {
                p = p.substring(0, p.length() - 3);
            }
            String opt = in.getOptions();
            in = new MolInputStream(new GZIPInputStream(in), opt, in.getEncoding(), p);
        }
        mis = in;
        path = in.getPath();
        format = MFileFormatUtil.getFormat(in.getFormat());
        if (format == null) {
            throw new MolFormatException("Unknown format: " + in.getFormat());
        }
        options = in.getOptions();
        module = format.createImportModuleOrThrow();
        module.setOptions(options == null ? "" : options);
        if (format.isRecordMode()) {
            reader = format.createRecordReader(mis, options);
        }
    }

    // ------------------------------------------------------------------ state

    /**
     * Returns the file read, null if the input is no file.
     */
    public File getFile() {
        return path == null ? null : new File(path);
    }

    /**
     * Returns the name of the file read, null if the input is no file.
     */
    public String getFileName() {
        return path == null ? null : new File(path).getName();
    }

    /**
     * Returns the name of the format read.
     */
    public String getFormat() {
        return format.getName();
    }

    public String getOptions() {
        return options;
    }

    /**
     * Reads SMILES as SMARTS and molfiles as queries.
     */
    public void setQueryMode(boolean b) {
        queryMode = b;
        module.setQueryMode(b);
    }

    public boolean isQueryMode() {
        return queryMode;
    }

    /**
     * Keeps the text of each record read ({@link #getGrabbedMoleculeString()}).
     */
    public void setGrabbingEnabled(boolean b) {
        grabbing = b;
    }

    /**
     * Returns the text of the last record read (if grabbing is enabled), else null.
     */
    public String getGrabbedMoleculeString() {
        return grabbing ? grabbed : null;
    }

    /**
     * Returns the byte position in the input.
     */
    public long tell() throws IOException {
        return mis.getFilePointer();
    }

    /**
     * Returns the index of the next record.
     */
    public int getRecordIndex() {
        return recordIndex;
    }

    public int getLineCount() {
        return mis.getLineCount();
    }

    /**
     * True if the importer can move back ({@link #seekRecord(int, Object)}).
     */
    public boolean isRewindable() {
        return mis.isRewindable();
    }

    // ------------------------------------------------------------------ reading

    /**
     * Reads the next molecule; null at the end of the input. A document importer's molecule is
     * returned as the module made it (a reaction or R-group molecule stays one).
     */
    public Molecule read() throws MolFormatException, IOException {
        if (reader == null && !streamStarted) {
            // a module that hands on to another (an image's source) knows its molecule type once started
            module.initMolImport(mis);
            streamStarted = true;
        }
        Molecule m = module.createMol();
        if (!read(m)) {
            return null;
        }
        if (module.isDocumentImporter() && m.getDocument() != null && m.getDocument().getPrimaryMolecule() != null) {
            m = m.getDocument().getPrimaryMolecule();
        }
        return simplify(m);
    }

    /**
     * A reaction object that holds no reaction and no R-groups becomes a plain molecule.
     */
    static Molecule simplify(Molecule m) {
        if (m.getClass() == beldetia.struc.RxnMolecule.class && !m.isReaction()) {
            Molecule p = ((beldetia.struc.RxnMolecule) m).getRgroupCount() == 0 ? new Molecule()
                    : new beldetia.struc.RgMolecule();
            m.clonecopy(p);
            p.setDocument(null);
            return p;
        }
        return m;
    }

    /**
     * Reads the next molecule into m.
     *
     * @return false at the end of the input
     */
    public boolean read(Molecule m) throws MolFormatException, IOException {
        module.setQueryMode(queryMode);
        boolean ok;
        if (reader != null) {
            MRecord rec = nextRecord();
            if (rec == null) {
                return false;
            }
            module.initMolImport(rec, path);
            ok = readInto(m);
            if (ok) {
                for (String key : rec.getPropertyContainer().getKeys()) {
                    if (m.getPropertyObject(key) == null) {
                        m.setPropertyObject(key, rec.getPropertyContainer().getObject(key));
                    }
                }
            }
            docRead = false;
        } else {
            if (eof) {
                return false;
            }
            if (!streamStarted) {
                module.initMolImport(mis);
                streamStarted = true;
            }
            if (module.isDocumentImporter() && docRead) {
                eof = true;
                return false;
            }
            ok = readInto(m);
            if (!ok) {
                eof = true;
                return false;
            }
            recordIndex++;
        }
        if (ok && m.getInputFormat() == null) {
            m.setInputFormat(format.getName());
        }
        return ok;
    }

    private boolean readInto(Molecule m) throws MolFormatException, IOException {
        if (module.isDocumentImporter()) {
            MDocument doc = module.readDocument(null);
            docRead = true;
            if (doc == null || doc.getPrimaryMolecule() == null) {
                return false;
            }
            Molecule pm = doc.getPrimaryMolecule();
            if (pm != m) {
                pm.clonecopy(m);
                m.setDocument(doc);
            }
            return true;
        }
        try {
            return module.readMol(m);
        } catch (RuntimeException e) {
            if (e instanceof beldetia.license.LicenseException) {
                throw e;
            }
            throw new MolFormatException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    private MRecord nextRecord() throws MolFormatException, IOException {
        if (recordStarts.size() <= recordIndex) {
            recordStarts.add(new long[] {reader.getFilePointer(), reader.getLineCount()});
        }
        MRecord rec;
        try {
            rec = reader.nextRecord();
        } catch (MRecordParseException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        if (rec == null) {
            return null;
        }
        recordIndex++;
        if (rec.getFormat() == null) {
            rec.setFormat(format.getName());
        }
        if (rec.getEncoding() == null) {
            rec.setEncoding(mis.getEncoding());
        }
        grabbed = rec.getString();
        return rec;
    }

    /**
     * Returns the text of the next record without converting it; null at the end.
     */
    public String readRecordAsText() throws MolFormatException, IOException {
        if (reader != null) {
            MRecord rec = nextRecord();
            return rec == null ? null : rec.getString();
        }
        Molecule m = read();
        return m == null ? null : m.toFormat(format.isExportable() ? format.getName() : "mrv");
    }

    /**
     * Reads the next molecule and returns its document (null at the end).
     */
    public MDocument nextDoc() throws MolFormatException, IOException {
        Molecule m = module.createMol();
        if (!read(m)) {
            return null;
        }
        return m.getDocument();
    }

    /**
     * Skips a record. Returns false at the end of the input.
     */
    public boolean skipRecord() throws MolFormatException, IOException {
        if (reader != null) {
            if (recordStarts.size() <= recordIndex) {
                recordStarts.add(new long[] {reader.getFilePointer(), reader.getLineCount()});
            }
            MRecord r;
            try {
                r = reader.skipRecord();
            } catch (MRecordParseException e) {
                throw new MolFormatException(e.getMessage(), e);
            }
            if (r == null) {
                return false;
            }
            recordIndex++;
            return true;
        }
        return read(module.createMol());
    }

    /**
     * Moves to the record with index n (0 is the first).
     */
    public void seekRecord(int n) throws MolFormatException, IOException {
        seekRecord(n, null);
    }

    /**
     * Moves to the record with index n; the monitor is not used.
     */
    public void seekRecord(int n, Object monitor) throws MolFormatException, IOException {
        if (n < recordIndex) {
            if (reader != null && n < recordStarts.size()) {
                long[] p = recordStarts.get(n);
                reader.seek(p[0], (int) p[1], n);
                recordIndex = n;
            } else if (mis.isRewindable()) {
                mis.seek(0, 0);
                recordIndex = 0;
                recordStarts.clear();
                eof = false;
                docRead = false;
                streamStarted = false;
                if (reader != null) {
                    reader = format.createRecordReader(mis, options);
                } else {
                    module = format.createImportModuleOrThrow();
                    module.setOptions(options == null ? "" : options);
                }
            } else {
                throw new IOException("the input cannot be read again");
            }
        }
        while (recordIndex < n) {
            if (!skipRecord()) {
                break;
            }
        }
    }

    public void close() throws IOException {
        mis.close();
    }

    /**
     * Iterates over the remaining molecules.
     */
    public Iterator<Molecule> iterator() {
        return new Iterator<Molecule>() {
            private Molecule next;
            private boolean done;

            public boolean hasNext() {
                if (next == null && !done) {
                    try {
                        next = read();
                    } catch (IOException e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                    done = next == null;
                }
                return next != null;
            }

            public Molecule next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Molecule m = next;
                next = null;
                return m;
            }
        };
    }

    // ------------------------------------------------------------------ static helpers

    /**
     * Reads a molecule from a string; the format is guessed.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        return importMol(s, (String) null);
    }

    /**
     * Reads a molecule from a string in the given format (null: guessed).
     */
    public static Molecule importMol(String s, String fmt) throws MolFormatException {
        return importMol(s, fmt, null);
    }

    /**
     * Reads a molecule from a string in the given format and encoding.
     */
    public static Molecule importMol(String s, String fmt, String enc) throws MolFormatException {
        byte[] b;
        try {
            b = enc == null ? s.getBytes(StandardCharsets.UTF_8) : s.getBytes(enc);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        return importMol(b, fmt, enc, null);
    }

    /**
     * Reads a molecule from a string into m.
     */
    public static void importMol(String s, Molecule m) throws MolFormatException {
        importMol(s.getBytes(StandardCharsets.UTF_8), null, null, m);
    }

    public static void importMol(String s, String fmt, String enc, Molecule m) throws MolFormatException {
        byte[] b;
        try {
            b = enc == null ? s.getBytes(StandardCharsets.UTF_8) : s.getBytes(enc);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
        importMol(b, fmt, enc, m);
    }

    public static Molecule importMol(byte[] b) throws MolFormatException {
        return importMol(b, null, null, null);
    }

    public static Molecule importMol(byte[] b, String fmt) throws MolFormatException {
        return importMol(b, fmt, null, null);
    }

    /**
     * Reads a molecule from bytes in the given format (null: guessed) and encoding.
     */
    public static Molecule importMol(byte[] b, String fmt, String enc) throws MolFormatException {
        return importMol(b, fmt, enc, null);
    }

    public static void importMol(byte[] b, Molecule m) throws MolFormatException {
        importMol(b, null, null, m);
    }

    /**
     * Reads the first molecule of data.
     *
     * @param b the data
     * @param fmt format with options, null to guess
     * @param enc encoding, null for UTF-8
     * @param m molecule to read into, null for a new one
     * @return the molecule read
     */
    public static Molecule importMol(byte[] b, String fmt, String enc, Molecule m) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new MolInputStream(new ByteArrayInputStream(b), fmt, enc, null));
            try {
                Molecule res = m != null ? m : mi.read();
                if (m != null ? !mi.read(res) : res == null) {
                    throw new MolFormatException("No molecule in the input");
                }
                return res;
            } finally {
                mi.close();
            }
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }
}
