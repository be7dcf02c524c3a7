package beldetia.clustering.chemistry;

/**
 * Bit counting of binary fingerprints.
 */
public final class Fingerprint {

    /** Number of set bits of every 16 bit value. */
    public static final int[] BITCOUNT_16_BIT = new int[1 << 16];

    static {
        for (int i = 1; i < BITCOUNT_16_BIT.length; i++) {
            BITCOUNT_16_BIT[i] = BITCOUNT_16_BIT[i >> 1] + (i & 1);
        }
    }

    private Fingerprint() {
    }

    /**
     * Returns the number of set bits of a fingerprint.
     */
    public static int bitCount(int[] fp) {
        int n = 0;
        for (int a : fp) {
            n += BITCOUNT_16_BIT[(a >> 16) & 0xffff] + BITCOUNT_16_BIT[a & 0xffff];
        }
        return n;
    }
}
