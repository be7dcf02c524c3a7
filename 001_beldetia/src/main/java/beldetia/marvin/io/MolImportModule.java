package beldetia.marvin.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

/**
 * Reads molecules of one format. The importer hands the module either the whole input stream
 * ({@link #initMolImport(MolInputStream)}) or one record at a time
 * ({@link #initMolImport(MRecord, String)}); then {@link #readMol(Molecule)} reads the next
 * molecule into the given object.
 */
public abstract class MolImportModule {

    /** The input the module reads; set by {@link #initMolImport(MolInputStream)}. */
    protected MolInputStream molInputStream;

    /** Query mode: SMILES as SMARTS, molfiles as queries. */
    protected boolean queryMode;

    /**
     * Starts reading a stream.
     */
    public void initMolImport(MolInputStream mis) throws MolFormatException, IOException {
        molInputStream = mis;
    }

    /**
     * Starts reading one record: by default the record text becomes the input stream.
     *
     * @param record the record
     * @param fname the file name, may be null
     */
    public void initMolImport(MRecord record, String fname) throws MolFormatException, IOException {
        String enc = record.getEncoding();
        byte[] b = record.getMolBytes();
        if (b == null) {
            String s = record.getString() == null ? "" : record.getString();
            b = enc != null ? s.getBytes(enc) : s.getBytes(StandardCharsets.UTF_8);
        }
        initMolImport(new MolInputStream(new ByteArrayInputStream(b), record.getFormat(),
                enc != null ? enc : "UTF-8", fname));
    }

    /**
     * Reads the next molecule into m.
     *
     * @return false at the end of the input
     */
    public abstract boolean readMol(Molecule m) throws MolFormatException, IOException;

    /**
     * Returns an empty molecule of the kind this module reads into.
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Sets format options (the text after the colon of "fmt:options").
     */
    public void setOptions(String options) throws IllegalArgumentException {
    }

    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    /**
     * True if the module reads whole documents ({@link #readDocument(MDocument)}).
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads a whole document; null if the module does not read documents.
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        return null;
    }

    /**
     * Returns the number of lines read.
     */
    public int getLineCount() {
        return molInputStream == null ? 0 : molInputStream.getLineCount();
    }
}
