package beldetia.marvin.io.formats.smiles;

/**
 * Reads SMARTS into query molecules.
 */
public class SmartsImport extends SmilesImport {
    public SmartsImport() {
        smarts = true;
    }
}
