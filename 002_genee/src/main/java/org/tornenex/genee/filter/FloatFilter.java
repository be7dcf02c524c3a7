package org.tornenex.genee.filter;

/**
 * A test of one float value.
 */
public interface FloatFilter {
    boolean apply(float val);
}
