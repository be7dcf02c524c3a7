package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Replaces every occurrence of {@code from} (plain text, not a pattern) by {@code to}.
     */
    public static String replaceAll(String s, String from, String to) {
        return replaceString(s, from, to);
    }

    /**
     * Replaces every occurrence of {@code from} (plain text, not a pattern) by {@code to}.
     */
    public static String replaceString(String s, String from, String to) {
        if (s == null || from == null || from.length() == 0) {
            return s;
        }
        return s.replace(from, to);
    }

    /**
     * Encodes a password for storing in a settings file, so that it is not shown as plain text.
     * It is Base64 of the UTF-8 bytes, read back by {@link StringConverter#megfejt}; an encoding,
     * not encryption.
     */
    public static String encrypt(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
