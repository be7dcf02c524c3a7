/*
 * A float filter that passes values equal to its stored value; copy yields a new instance carrying
 * that value.
 */
package org.tornenex.genee.filter;

public class Equals extends AbstractFloatFilter {

    @Override
    public boolean apply(float d) {
        // Float.compare makes NaN equal NaN and separates 0.0 from -0.0.
        return Float.compare(d, value) == 0;
    }

    @Override
    public String toString() {
        return "=";
    }

    @Override
    public AbstractFloatFilter copy() {
        Equals f = new Equals();
        f.value = value;
        return f;
    }
}
