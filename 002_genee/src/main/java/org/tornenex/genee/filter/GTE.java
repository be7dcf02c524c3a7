package org.tornenex.genee.filter;

/**
 * Accepts a value >= the set value; NaN is never accepted.
 */
public class GTE extends AbstractFloatFilter {

    @Override
    public boolean apply(float d) {
        return d >= value;
    }

    @Override
    public String toString() {
        return ">=";
    }

    @Override
    public AbstractFloatFilter copy() {
        GTE f = new GTE();
        f.value = value;
        return f;
    }
}
