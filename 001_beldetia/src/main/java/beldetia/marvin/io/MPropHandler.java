package beldetia.marvin.io;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import beldetia.struc.MPropertyContainer;

/**
 * Converts molecule properties to the text written into files.
 */
public final class MPropHandler {

    private MPropHandler() {
    }

    /**
     * Returns a property as text: strings as they are, numbers in plain decimal form, arrays
     * joined with spaces, null if the property is absent.
     */
    public static String convertToString(MPropertyContainer pc, String key) {
        if (pc == null) {
            return null;
        }
        return convertToString(pc.getObject(key));
    }

    /**
     * Returns the text form of a property value.
     */
    public static String convertToString(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return String.valueOf((long) d);
            }
            DecimalFormat f = new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.US));
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return f.format(d);
            }
            if (o instanceof Float) {
                return new BigDecimal(Float.toString((Float) o)).stripTrailingZeros().toPlainString();
            }
            String s = f.format(d);
            if (s.equals("0") || s.equals("-0")) {
                // too small for ten decimals: written in full rather than as zero
                return new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
            }
            return s;
        }
        if (o instanceof double[]) {
            StringBuilder sb = new StringBuilder();
            for (double d : (double[]) o) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(convertToString(d));
            }
            return sb.toString();
        }
        if (o instanceof int[]) {
            StringBuilder sb = new StringBuilder();
            for (int d : (int[]) o) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(d);
            }
            return sb.toString();
        }
        if (o instanceof Object[]) {
            StringBuilder sb = new StringBuilder();
            for (Object x : (Object[]) o) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(convertToString(x));
            }
            return sb.toString();
        }
        return o.toString();
    }
}
