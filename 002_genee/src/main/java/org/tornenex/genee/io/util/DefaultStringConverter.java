package org.tornenex.genee.io.util;

/**
 * Writes values as Formatter does.
 */
public class DefaultStringConverter implements StringConverter {

    @Override
    public String toString(Object o) {
        return Formatter.toString(o);
    }

    @Override
    public String format(float d) {
        return Formatter.format(d);
    }
}
