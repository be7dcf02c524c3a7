package beldetia.util;

import java.io.ByteArrayOutputStream;

/**
 * Lossless compression of SMILES strings for in-memory caches. Frequent SMILES fragments are
 * replaced by single bytes above 127, which plain ASCII SMILES never contain; any other byte
 * above 127 is escaped.
 */
public class SmilesCompressor {

    /** Fragments, longest first where one starts another; the code of TOKENS[i] is 128 + i. */
    private static final String[] TOKENS = {
        "c1ccccc1", "c2ccccc2", "c1ccc", "c2ccc", "cccc", "ccc", "cc", "CCCC", "CCC", "CC",
        "C(=O)O", "C(=O)N", "C(=O)", "C(C)(C)", "C(C)", "[C@@H]", "[C@H]", "[C@@]", "[C@]",
        "[nH]", "[N+](=O)[O-]", "[N+]", "[O-]", "[NH3+]", "[NH2+]", "[NH+]", "[Na+]", "[Cl-]",
        "(=O)", "(C)", "(O)", "(N)", "(F)", "(Cl)", "OC", "NC", "CO", "CN", "C=C", "C=O", "=O",
        "Cl", "Br", "c1", "c2", "c3", "C1", "C2", "C3", "n1", "n2", "N1", "N2", "O1", "o1",
        "s1", "cn", "nc", "c(", "C(", "N(", "O)", "C)", "c)", "N)", "1)", "2)", ")O", ")N",
        ")C", "))",
    };

    private static final int ESCAPE = 0xFF;

    private static final byte[][] TOKEN_BYTES = new byte[TOKENS.length][];
    static {
        if (TOKENS.length > ESCAPE - 128) {
            throw new IllegalStateException("too many tokens");
        }
        for (int i = 0; i < TOKENS.length; i++) {
            TOKEN_BYTES[i] = TOKENS[i].getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        }
    }

    private static boolean startsWith(byte[] data, int pos, byte[] token) {
        if (pos + token.length > data.length) {
            return false;
        }
        for (int i = 0; i < token.length; i++) {
            if (data[pos + i] != token[i]) {
                return false;
            }
        }
        return true;
    }

    public byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int pos = 0;
        while (pos < data.length) {
            int best = -1;
            for (int i = 0; i < TOKEN_BYTES.length; i++) {
                if ((best == -1 || TOKEN_BYTES[i].length > TOKEN_BYTES[best].length)
                        && startsWith(data, pos, TOKEN_BYTES[i])) {
                    best = i;
                }
            }
            if (best >= 0) {
                out.write(128 + best);
                pos += TOKEN_BYTES[best].length;
            } else {
                int b = data[pos++] & 0xFF;
                if (b >= 128) {
                    out.write(ESCAPE);
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    /**
     * @throws IllegalArgumentException if the data was not made by {@link #compress}
     */
    public byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        for (int pos = 0; pos < data.length; pos++) {
            int b = data[pos] & 0xFF;
            if (b == ESCAPE) {
                if (++pos == data.length) {
                    throw new IllegalArgumentException("Truncated compressed SMILES");
                }
                out.write(data[pos]);
            } else if (b >= 128) {
                if (b - 128 >= TOKEN_BYTES.length) {
                    throw new IllegalArgumentException("Invalid compressed SMILES");
                }
                out.write(TOKEN_BYTES[b - 128], 0, TOKEN_BYTES[b - 128].length);
            } else {
                out.write(b);
            }
        }
        return out.toByteArray();
    }
}
