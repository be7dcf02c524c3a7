package org.tornenex.genee.io.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;

import org.tornenex.genee.matrix.MetadataModel;

/**
 * Joins values into text.
 */
public class ToStringUtil {
    private ToStringUtil() {
    }

    public static String toString(Collection<?> values, String separator) {
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                buf.append(separator);
            }
            first = false;
            buf.append(Formatter.toString(value));
        }
        return buf.toString();
    }

    public static String toString(Object[] values, String separator) {
        return toString(Arrays.asList(values), separator);
    }

    public static String toString(float[] values, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(Formatter.format(values[i]));
        }
        return buf.toString();
    }

    public static String toString(int[] values, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(values[i]);
        }
        return buf.toString();
    }

    public static String toString(short[] values, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append(separator);
            }
            buf.append(values[i]);
        }
        return buf.toString();
    }

    /**
     * The values of every metadata field for one item, joined with ", ".
     */
    public static String toString(MetadataModel metadata, int itemIndex) {
        return toString(metadata, itemIndex, ", ");
    }

    /**
     * The values of every metadata field for one item, joined with the separator; fields with no
     * value are left out.
     */
    public static String toString(MetadataModel metadata, int itemIndex, String separator) {
        StringBuilder buf = new StringBuilder();
        for (int j = 0, n = metadata.getMetadataCount(); j < n; j++) {
            Object value = metadata.getValue(itemIndex, j);
            if (value != null) {
                if (buf.length() > 0) {
                    buf.append(separator);
                }
                buf.append(Formatter.toString(value));
            }
        }
        return buf.toString();
    }

    /**
     * The stack trace of the throwable.
     */
    public static String toString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
