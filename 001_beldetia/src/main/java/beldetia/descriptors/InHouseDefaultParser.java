package beldetia.descriptors;

/**
 * The text form of int arrays (fingerprints): the numbers separated by commas.
 */
public class InHouseDefaultParser {

    private InHouseDefaultParser() {
    }

    public static String intArray2String(int[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * @throws NumberFormatException if an element is no int
     */
    public static int[] string2IntArray(String s) {
        String t = s.trim();
        if (t.length() == 0) {
            return new int[0];
        }
        String[] parts = t.split("\\s*,\\s*");
        int[] a = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            a[i] = Integer.parseInt(parts[i].trim());
        }
        return a;
    }
}
