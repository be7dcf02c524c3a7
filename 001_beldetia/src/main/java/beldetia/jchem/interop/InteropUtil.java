package beldetia.jchem.interop;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Text helpers of the database functions.
 */
public final class InteropUtil {

    private InteropUtil() {
    }

    /**
     * The format of the numbers returned: up to 8 decimals, a point as
     * decimal separator, no grouping.
     */
    public static NumberFormat getNumberFormat() {
        DecimalFormat f = new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.US));
        f.setGroupingUsed(false);
        return f;
    }

    /**
     * Writes an array as "[a, b, c]"; null gives "null".
     */
    public static String flattenStringArray(Object[] a) {
        if (a == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(a[i]);
        }
        return sb.append(']').toString();
    }

    /**
     * Writes an array of arrays as "[[a, b], [c]]".
     */
    public static String flattenStringArrays(Object[][] a) {
        if (a == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(flattenStringArray(a[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Splits a list at any of the separator characters, trimming the items
     * and dropping empty ones.
     */
    public static String[] parseStringList(String list, String separators) {
        List<String> items = new ArrayList<String>();
        if (list != null) {
            StringTokenizer st = new StringTokenizer(list, separators);
            while (st.hasMoreTokens()) {
                String s = st.nextToken().trim();
                if (s.length() > 0) {
                    items.add(s);
                }
            }
        }
        return items.toArray(new String[items.size()]);
    }

    /**
     * Splits a list of integers at any of the separator characters.
     *
     * @throws NumberFormatException if an item is not an integer
     */
    public static int[] parseIntList(String list, String separators) {
        String[] items = parseStringList(list, separators);
        int[] ids = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = Integer.parseInt(items[i]);
        }
        return ids;
    }

    /**
     * Returns the name of a table without its schema and quotes:
     * "SCOTT"."MOLS" gives MOLS.
     */
    public static String getTableBaseName(String qualifiedName) {
        String name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        return name.replace("\"", "");
    }
}
