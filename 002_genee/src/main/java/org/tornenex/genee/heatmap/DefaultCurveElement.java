package org.tornenex.genee.heatmap;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;

/**
 * A curve from arrays of x, y and y errors, with an optional fitted function; it is also a list
 * holding only itself.
 */
public class DefaultCurveElement implements CurveElement, CurveElementList {

    private float[] x = new float[0];

    private float[] y = new float[0];

    private float[] yError;

    private UnivariateFloatFunction function;

    private float specialX = Float.NaN;

    public void setX(float[] x) {
        this.x = x;
    }

    /**
     * @param yError the errors of y, or null for none
     */
    public void setY(float[] y, float[] yError) {
        this.y = y;
        this.yError = yError;
    }

    public void setFunction(UnivariateFloatFunction function) {
        this.function = function;
    }

    public void setSpecialX(float specialX) {
        this.specialX = specialX;
    }

    @Override
    public int size() {
        return x.length;
    }

    @Override
    public float getX(int i) {
        return x[i];
    }

    @Override
    public float getY(int i) {
        return y[i];
    }

    @Override
    public float getYError(int i) {
        return yError == null ? Float.NaN : yError[i];
    }

    @Override
    public boolean containsFit() {
        return function != null;
    }

    @Override
    public float evaluate(float value) {
        return function == null ? Float.NaN : function.evaluate(value);
    }

    @Override
    public float getSpecialX() {
        return specialX;
    }

    @Override
    public int getSeriesCount() {
        return 1;
    }

    @Override
    public CurveElement get(int index) {
        return this;
    }

    /**
     * The points, one "x, y" pair per line (HTML line breaks, for tool tips).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append("<br>");
            }
            sb.append(Formatter.format(x[i])).append(", ").append(Formatter.format(y[i]));
        }
        return sb.toString();
    }
}
