/*
 * Accepts a value only when both sub-filters accept it; f1 starts as a GT and f2 as an LT.
 * setValue is ignored, so bounds are set on f1 and f2.
 */
package org.tornenex.genee.filter;

public class BetweenFloatFilter extends AbstractFloatFilter {

    public AbstractFloatFilter f1 = new GT();
    public AbstractFloatFilter f2 = new LT();

    public BetweenFloatFilter() {
        value = 0f;
    }

    public boolean apply(float val) {
        return f1.apply(val) && f2.apply(val);
    }

    public BetweenFloatFilter copy() {
        BetweenFloatFilter f = new BetweenFloatFilter();
        f.f1 = f1.copy();
        f.f2 = f2.copy();
        return f;
    }

    public AbstractFloatFilter setValue(float v) {
        return this;
    }
}
