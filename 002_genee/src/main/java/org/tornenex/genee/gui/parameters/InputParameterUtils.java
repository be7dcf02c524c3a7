package org.tornenex.genee.gui.parameters;

import java.io.File;
import java.util.Collection;

import org.tornenex.genee.io.util.Formatter;

/**
 * Turns parameter values into the text that InputParameter.setValueFromString reads back.
 */
public class InputParameterUtils {

    private InputParameterUtils() {
    }

    /**
     * Arrays and collections become their elements joined by commas, files their paths, anything
     * else its usual text.
     */
    public static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            return join(java.util.Arrays.asList((Object[]) value));
        }
        if (value instanceof Collection) {
            return join((Collection<?>) value);
        }
        if (value instanceof File) {
            return ((File) value).getPath();
        }
        return Formatter.toString(value);
    }

    private static String join(Collection<?> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(toStringValue(v));
        }
        return sb.toString();
    }
}
