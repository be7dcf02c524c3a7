/*
 * Formats floats with the default locale's number format, capped at a given number of fraction
 * digits, while toString defers to Formatter. NaN becomes an empty string, and in an English
 * locale 3.14159 with 2 digits gives "3.14".
 */
package org.tornenex.genee.io.util;

import java.text.NumberFormat;

public class FractionDigitsStringConverter implements StringConverter {

    private NumberFormat nf = NumberFormat.getInstance();

    public FractionDigitsStringConverter(int digits) {
        nf.setMaximumFractionDigits(digits);
    }

    @Override
    public String toString(Object o) {
        return Formatter.toString(o);
    }

    @Override
    public String format(float d) {
        if (Float.isNaN(d)) return "";
        return nf.format(d);
    }
    
}
