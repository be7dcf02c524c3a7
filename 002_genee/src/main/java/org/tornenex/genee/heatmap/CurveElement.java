package org.tornenex.genee.heatmap;

/**
 * A curve shown in a heat map element: points (x, y) with errors of y, optionally a fitted
 * function and a special x (such as the IC50).
 */
public interface CurveElement {

    int size();

    float getX(int i);

    float getY(int i);

    float getYError(int i);

    /**
     * Whether a fitted function can be evaluated.
     */
    boolean containsFit();

    /**
     * The fitted function at x.
     */
    float evaluate(float x);

    /**
     * The x value to mark, or NaN.
     */
    float getSpecialX();
}
