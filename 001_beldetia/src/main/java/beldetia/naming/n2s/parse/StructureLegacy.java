package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;

/**
 * Reads structures written by the ring builders.
 */
public class StructureLegacy {

    private StructureLegacy() {
    }

    /**
     * Reads a CXSMILES whose atom labels are locants.
     *
     * @throws RuntimeException if the text is no valid structure
     */
    public static Molecule readMol(String cxsmiles) {
        try {
            return Formats.importCxSmiles(cxsmiles);
        } catch (MolFormatException e) {
            throw new RuntimeException(e);
        }
    }
}
