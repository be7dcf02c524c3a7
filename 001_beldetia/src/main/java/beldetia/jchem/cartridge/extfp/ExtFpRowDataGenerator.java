package beldetia.jchem.cartridge.extfp;

import beldetia.jchem.db.UpdateHandler;

/**
 * Makes the row data of a fingerprint index from an externally calculated
 * fingerprint given as a string of '0' and '1' characters, first bit first.
 */
public class ExtFpRowDataGenerator {

    /**
     * The row data holding only the fingerprint: bit i of the string is bit
     * i % 32 of int i / 32.
     */
    public UpdateHandler.RowData getRowData(String fpAsBitString) {
        UpdateHandler.RowData rd = new UpdateHandler.RowData();
        rd.fingerprint = parse(fpAsBitString);
        return rd;
    }

    public static int[] parse(String fpAsBitString) {
        String bits = fpAsBitString.trim();
        int[] fp = new int[(bits.length() + 31) / 32];
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            if (c == '1') {
                fp[i >> 5] |= 1 << (i & 31);
            } else if (c != '0') {
                throw new IllegalArgumentException("Fingerprint bit string expected, found '" + c + "' at " + i);
            }
        }
        return fp;
    }
}
