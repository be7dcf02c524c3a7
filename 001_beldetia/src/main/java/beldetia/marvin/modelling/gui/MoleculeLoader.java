package beldetia.marvin.modelling.gui;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads the molecules of one or more files one after the other. A file that cannot be read is
 * reported and skipped.
 */
public class MoleculeLoader {

    private final String[] files;
    private int fileIndex = 0;
    private MolImporter importer = null;
    private Molecule nextMol = null;

    public MoleculeLoader(String file) {
        this(new String[] {file});
    }

    public MoleculeLoader(String[] files) {
        this.files = files.clone();
        advance();
    }

    private void advance() {
        nextMol = null;
        while (nextMol == null) {
            try {
                if (importer == null) {
                    if (fileIndex >= files.length) {
                        return;
                    }
                    importer = new MolImporter(files[fileIndex++]);
                }
                nextMol = importer.read();
                if (nextMol == null) {
                    importer.close();
                    importer = null;
                }
            } catch (IOException e) {
                System.err.println("Cannot read " + files[Math.max(0, fileIndex - 1)] + ": " + e.getMessage());
                importer = null;
            }
        }
    }

    public boolean hasNext() {
        return nextMol != null;
    }

    /**
     * The next molecule, or null at the end.
     */
    public Molecule next() {
        Molecule m = nextMol;
        if (m != null) {
            advance();
        }
        return m;
    }
}
