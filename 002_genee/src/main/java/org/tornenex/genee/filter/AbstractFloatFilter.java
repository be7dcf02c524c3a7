/*
 * Base for float filters that hold one threshold, NaN until set; setValue returns this for
 * chaining, and subclasses supply the test and the copy.
 */
package org.tornenex.genee.filter;

public abstract class AbstractFloatFilter implements FloatFilter {

    protected float value = Float.NaN;

    public abstract boolean apply(float val);
    public abstract AbstractFloatFilter copy();

    public float getValue() {
        return value;
    }

    public AbstractFloatFilter setValue(float value) {
        this.value = value;
        return this;
    }

}
