package beldetia.util;

/**
 * Conversions between fingerprints stored as ints and as bytes. An int holds four bytes, most
 * significant first.
 */
public class BinaryDataUtil {

    private BinaryDataUtil() {
    }

    /** The number of ints needed to hold the given number of bits. */
    public static int translateBitCountToIntCount(int bitCount) {
        return (bitCount + 31) / 32;
    }

    /** The number of bytes needed to hold the given number of bits. */
    public static int translateBitCountToByteCount(int bitCount) {
        return (bitCount + 7) / 8;
    }

    /**
     * Byte {@code index} of the int, 0 being the least significant and 3 the most significant.
     */
    public static byte getByte(int value, int index) {
        return (byte) (value >>> (8 * index));
    }

    /**
     * The ints as bytes, each int giving four bytes, most significant first.
     */
    public static byte[] getFingerprintInBytes(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        for (int i = 0; i < ints.length; i++) {
            for (int j = 0; j < 4; j++) {
                bytes[4 * i + j] = getByte(ints[i], 3 - j);
            }
        }
        return bytes;
    }

    /**
     * Packs bytes from {@code offset} into {@code intCount} ints, four bytes to an int, most
     * significant first; missing trailing bytes count as zero.
     */
    public static int[] getBytesInInts(byte[] bytes, int offset, int intCount) {
        int[] ints = new int[intCount];
        for (int i = 0; i < intCount; i++) {
            int v = 0;
            for (int j = 0; j < 4; j++) {
                int p = offset + 4 * i + j;
                int b = p < bytes.length ? bytes[p] & 0xFF : 0;
                v = (v << 8) | b;
            }
            ints[i] = v;
        }
        return ints;
    }
}
