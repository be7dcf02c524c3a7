package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;

/**
 * The base 2 logarithm.
 */
public class LogScaleUnivariateFunction implements UnivariateFloatFunction {
    private static final double LOG2 = Math.log(2);

    @Override
    public float evaluate(float value) {
        return log2(value);
    }

    /**
     * 0 gives -Infinity and negative values NaN.
     */
    public static float log2(float value) {
        return (float) (Math.log(value) / LOG2);
    }

    public static float log10(float value) {
        return (float) Math.log10(value);
    }

    @Override
    public String toString() {
        return "Log 2";
    }
}
