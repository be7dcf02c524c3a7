package beldetia.sss.screen;

/**
 * Similarity of binary fingerprints.
 */
public class Similarity {

    private Similarity() {
    }

    /**
     * Returns the Tanimoto coefficient of two fingerprints: the number of bits set in both
     * divided by the number of bits set in either, 1 if none is set.
     */
    public static double getTanimoto(byte[] a, byte[] b) {
        return getTanimoto(a, b, Math.min(a.length, b.length));
    }

    /**
     * Returns the Tanimoto coefficient of the first <code>length</code> bytes of two
     * fingerprints.
     */
    public static double getTanimoto(byte[] a, byte[] b, int length) {
        int and = 0;
        int or = 0;
        for (int i = 0; i < length; i++) {
            and += Integer.bitCount((a[i] & b[i]) & 0xff);
            or += Integer.bitCount((a[i] | b[i]) & 0xff);
        }
        return or == 0 ? 1.0 : (double) and / or;
    }
}
