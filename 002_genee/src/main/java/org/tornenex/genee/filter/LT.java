package org.tornenex.genee.filter;

/**
 * Accepts a value < the set value; NaN is never accepted.
 */
public class LT extends AbstractFloatFilter {

    @Override
    public boolean apply(float d) {
        return d < value;
    }

    @Override
    public String toString() {
        return "<";
    }

    @Override
    public AbstractFloatFilter copy() {
        LT f = new LT();
        f.value = value;
        return f;
    }
}
