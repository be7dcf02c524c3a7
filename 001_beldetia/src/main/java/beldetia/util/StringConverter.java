package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads back values written by {@link StringUtil#encrypt}.
 */
public class StringConverter {

    private StringConverter() {
    }

    /**
     * Decodes a value written by {@link StringUtil#encrypt}.
     */
    public static String megfejt(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
