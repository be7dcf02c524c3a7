package beldetia.util;

/**
 * Miscellaneous helpers.
 */
public class Misc {

    private Misc() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
