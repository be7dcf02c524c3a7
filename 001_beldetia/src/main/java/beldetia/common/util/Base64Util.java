package beldetia.common.util;

import java.io.IOException;
import java.util.Base64;

/**
 * Base64 encoding of binary data for text formats.
 */
public class Base64Util {

    private Base64Util() {
    }

    /**
     * Encodes the bytes; when {@code lineBreaks} is true the text is split into lines of 76
     * characters.
     */
    public static String encode(byte[] data, boolean lineBreaks) throws IOException {
        if (lineBreaks) {
            return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data);
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks and other whitespace are ignored.
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
