package beldetia.naming.n2s.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Reads the structure fragments of the name lexicon: CXSMILES whose atom labels ({@code $...$})
 * carry the locants of the atoms.
 */
public class Formats {

    private Formats() {
    }

    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        return MolImporter.importMol(cxsmiles, "cxsmiles");
    }
}
