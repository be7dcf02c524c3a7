package beldetia.marvin.io.formats.smiles;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

/**
 * Reads Extended SMILES: SMILES with a "|...|" layer of coordinates, labels and the
 * like after it.
 */
public class CxsmilesImport extends SmilesImport {

    /**
     * Reads one extended SMILES line into m.
     */
    public void readMol(String line, Molecule m) throws MolFormatException {
        readSmiles(line.trim(), m);
    }
}
