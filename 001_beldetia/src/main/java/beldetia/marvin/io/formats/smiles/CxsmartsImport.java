package beldetia.marvin.io.formats.smiles;

/**
 * Reads extended SMARTS into query molecules; the extension layer is not needed for queries.
 */
public class CxsmartsImport extends SmartsImport {
}
