package beldetia.marvin.io.formats;

import java.io.IOException;

import beldetia.struc.Molecule;

/**
 * Reads molecules one after the other.
 */
public interface MoleculeImporterIface {

    /**
     * Returns the next molecule, null at the end of the input.
     */
    Molecule read() throws IOException;

    void close() throws IOException;
}
