package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

/**
 * Reads molecules from a stream, the format named or guessed.
 */
public class MoleculeImporter extends MolImporter implements MoleculeImporterIface {

    public MoleculeImporter(InputStream is) throws MolFormatException, IOException {
        super(is);
    }

    public MoleculeImporter(InputStream is, String fmt) throws MolFormatException, IOException {
        super(is, fmt);
    }
}
