package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.skc.skcimport.SkcImportHelper;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.DataInputStream;
import java.io.IOException;

public class SkcImport extends MolImportModule {
    /**
     * Holds the input stream.
     */
    private MolInputStream istream;

    /**
     * Creates a molecule object that the module can process.
     * @return The empty molecule object.
     */
    @Override
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Initialize Skc import.
     * @param mis Stream containing the Skc data.
     * @exception MolFormatException if there is a parsing error.
     * @exception IOException if the streaming fails.
     */
    @Override
    public void initMolImport(MolInputStream mis)
            throws MolFormatException, IOException {
        istream = mis;
    }

    /**
     * Always reports success without touching mol; the content comes only through readDocument.
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        // Reading is done in readDocument, this module is a document importer
        return true;
    }

    /**
     * This module imports whole documents.
     */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    /**
     * Reads the input document.
     *
     * @param document not used.
     * @return document   MDocument containing the molecule.
     * @exception IOException if an error occurs during the import.
     */
    @Override
    public MDocument readDocument(MDocument document) throws IOException {
        // istream is only set in initMolImport, so that call must come first.
        DataInputStream dataInputStream = new DataInputStream(istream);
        SkcImportHelper sk = new SkcImportHelper();
        // create the molecule straight from the skc stream
        try {
			// Any failure here, including the helper's RuntimeException for read errors, is
			// rethrown as one IOException with the cause kept.
			Molecule mol = sk.readSkcFile(dataInputStream);
			mol.setInputFormat("skc");
			mol.getDocument().setInputFormat("skc");
			// The valence check runs after the whole structure has been read, so it sees every
			// atom and bond.
			mol.valenceCheck();
			return mol.getDocument();
		} catch (Exception e) {
			throw new IOException("Error in Skc import.", e);
		}
    }
}
