package beldetia.util;

/**
 * Text forms of arrays for debug output.
 */
public class Dumper {

    private Dumper() {
    }

    /**
     * The values separated by spaces, or "null".
     */
    public static String dumpIntArray(int[] a) {
        if (a == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }
}
