package beldetia.formats;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Writes molecules to a file or stream in a format given by name with options
 * ("sdf", "smiles:u", "inchi:AuxNone,Woff"), and converts single molecules to text or bytes.
 * The work is done by the format's export module ({@link MFileFormat}).
 */
public class MolExporter implements Closeable {

    /** Clean filter: clean every molecule. */
    public static final int FILTER_ALL = 0;
    /** Clean filter: clean only molecules without coordinates. */
    public static final int FILTER_DIM0 = 1;

    private final OutputStream os;
    private final MolExportModule module;
    private final String fmtopts;
    private final boolean noHeader;
    private final MPropertyContainer header;
    private Set<String> fields;
    private boolean opened;
    private int cleanDim;
    private String cleanOpts;
    private int cleanFilter = FILTER_ALL;
    private int threadCount = 1;

    /**
     * Writes to a stream.
     */
    public MolExporter(OutputStream os, String fmt) throws MolExportException, IOException {
        this(os, fmt, false, null, null);
    }

    /**
     * Writes to a file.
     */
    public MolExporter(String file, String fmt) throws MolExportException, IOException {
        this(openFile(file, fmt), fmt);
    }

    private static FileOutputStream openFile(String file, String fmt) throws MolExportException, IOException {
        createModule(fmt);
        return new FileOutputStream(file);
    }

    /**
     * Writes to a stream.
     *
     * @param os the stream
     * @param fmt the format with options
     * @param noHeader if true, the file header is not written (the output continues a file)
     * @param fieldNames the properties written as data fields (null: all)
     * @param header document properties given to the format's header, may be null
     */
    public MolExporter(OutputStream os, String fmt, boolean noHeader, String[] fieldNames,
            MPropertyContainer header) throws MolExportException, IOException {
        this.os = os;
        this.fmtopts = fmt;
        this.noHeader = noHeader;
        this.header = header;
        if (fieldNames != null) {
            fields = new HashSet<String>(Arrays.asList(fieldNames));
        }
        this.module = createModule(fmt);
    }

    static MolExportModule createModule(String fmt) throws MolExportException {
        MFileFormat f = MFileFormatUtil.getFormat(fmt);
        if (f == null) {
            throw new MolExportException("Unknown format: " + fmt);
        }
        try {
            return f.createExportModuleOrThrow();
        } catch (MolFormatException e) {
            throw new MolExportException(e.getMessage(), e);
        }
    }

    /**
     * Returns the format with options.
     */
    public String getFormat() {
        return fmtopts;
    }

    /**
     * Makes coordinates for molecules before they are written.
     *
     * @param dim 2 or 3 (0: no clean)
     * @param opts clean options, may be null
     * @param filter {@link #FILTER_ALL} or {@link #FILTER_DIM0}
     */
    public void setClean(int dim, String opts, int filter) {
        cleanDim = dim;
        cleanOpts = opts;
        cleanFilter = filter;
    }

    /**
     * Sets the number of threads converting molecules; molecules are written in order.
     */
    public void setThreadCount(int n) {
        threadCount = Math.max(1, n);
    }

    public int getThreadCount() {
        return threadCount;
    }

    private void open() throws MolExportException, IOException {
        if (!opened) {
            opened = true;
            Object h = module.open(fmtopts, header);
            if (!noHeader) {
                writeObject(h);
            }
        }
    }

    /**
     * Writes a molecule. Returns true.
     */
    public boolean write(Molecule m) throws MolExportException, IOException {
        open();
        Molecule w = m;
        boolean cloned = false;
        if (cleanDim > 0 && module.isCleanable() && (cleanFilter != FILTER_DIM0 || m.getDim() == 0)) {
            w = m.cloneMolecule();
            cloned = true;
            w.clean(cleanDim, cleanOpts);
        }
        if (fields != null) {
            if (!cloned) {
                w = w.cloneMolecule();
            }
            for (String k : w.properties().getKeys()) {
                if (!fields.contains(k)) {
                    w.properties().remove(k);
                }
            }
        }
        writeObject(module.convert(w));
        return true;
    }

    private void writeObject(Object o) throws IOException {
        if (o == null) {
            return;
        }
        if (o instanceof byte[]) {
            os.write((byte[]) o);
        } else {
            os.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public void flush() throws IOException {
        os.flush();
    }

    /** Close mode: close the stream. */
    public static final int C_CLOSE_STREAM = 1;
    /** Close mode: only flush the stream (for System.out). */
    public static final int C_FLUSH = 2;

    /**
     * Writes the footer and closes the stream.
     */
    public void close() throws IOException {
        close(C_CLOSE_STREAM);
    }

    /**
     * Writes the footer, then closes ({@link #C_CLOSE_STREAM}) or only flushes
     * ({@link #C_FLUSH}) the stream.
     */
    public void close(int mode) throws IOException {
        try {
            open();
            writeObject(module.close());
        } catch (MolExportException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (mode == C_FLUSH) {
                os.flush();
            } else {
                os.close();
            }
        }
    }

    // ------------------------------------------------------------------ single molecules

    /**
     * Returns the object the format's module makes of the molecule (text, bytes or an image),
     * with header and footer for text.
     */
    public static Object exportToObject(Molecule m, String fmt) throws MolExportException {
        MolExportModule mod = createModule(fmt);
        Object h = mod.open(fmt, m.properties());
        Object body = mod.convert(m);
        Object f = mod.close();
        if (h == null && f == null) {
            return body;
        }
        if (body instanceof String || body == null) {
            return str(h) + str(body) + str(f);
        }
        return concat(h, body, f);
    }

    private static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof byte[]) {
            return new String((byte[]) o, StandardCharsets.UTF_8);
        }
        return o.toString();
    }

    private static byte[] bytes(Object o) {
        if (o == null) {
            return new byte[0];
        }
        if (o instanceof byte[]) {
            return (byte[]) o;
        }
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(Object h, Object body, Object f) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            bo.write(bytes(h));
            bo.write(bytes(body));
            bo.write(bytes(f));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    /**
     * Returns the molecule as text in the format.
     */
    public static String exportToFormat(Molecule m, String fmt) throws MolExportException {
        Object o = exportToObject(m, fmt);
        if (o instanceof byte[]) {
            return new String((byte[]) o, StandardCharsets.ISO_8859_1);
        }
        if (o != null && !(o instanceof String)) {
            throw new MolExportException("Format " + fmt + " is not a text format");
        }
        String s = (String) o;
        if (s != null && LINE_FORMATS.contains(MFileFormatUtil.getFormat(fmt)) && s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Formats of one line a molecule: a single molecule is given without the line end. */
    private static final java.util.List<MFileFormat> LINE_FORMATS = Arrays.asList(MFileFormat.SMILES,
            MFileFormat.CXSMILES, MFileFormat.SMARTS, MFileFormat.CXSMARTS, MFileFormat.INCHI, MFileFormat.INCHIKEY,
            MFileFormat.NAME);

    /**
     * Returns the molecule as bytes in the format.
     */
    public static byte[] exportToBinFormat(Molecule m, String fmt) throws MolExportException {
        Object o = exportToObject(m, fmt);
        if (o instanceof byte[] || o instanceof String || o == null) {
            return bytes(o);
        }
        throw new MolExportException("Format " + fmt + " does not give bytes");
    }
}
