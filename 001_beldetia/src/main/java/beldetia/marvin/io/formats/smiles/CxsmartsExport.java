package beldetia.marvin.io.formats.smiles;

/**
 * Writes extended SMARTS; the queries this toolkit keeps need no extension layer, so the text
 * is the SMARTS.
 */
public class CxsmartsExport extends SmartsExport {
}
