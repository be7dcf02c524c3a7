package org.tornenex.genee.io.util;

/**
 * Turns values into the text that writers put in a file.
 */
public interface StringConverter {
    String toString(Object o);

    String format(float d);
}
