/*
 * Computes the median of the first FloatList divided by the median of the second, each median
 * taken as the 50th percentile, and labels its two parameters for display with "/" as the
 * operation.
 */
package org.tornenex.genee.math.stat.function.multivariate;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.FloatList;

public class BivariateMedian1DividedByMedian2 implements MultivariateFloatListFunction {
    @Override
    public float evaluate(FloatList... lists) {
        float median1 = FloatListStatUtils.percentile(lists[0], 50);
        float median2 = FloatListStatUtils.percentile(lists[1], 50);
        // This is float division, so a zero second median gives an infinity or NaN instead of
        // throwing.
        return median1 / median2;
    }

    public String toString() {
        return "Median(set 1) / Median(set 2)";
    }

    @Override
    public int getParameterCount() {
        return 2;
    }

    @Override
    public String getOperationName(int parameterIndex) {
        return "/";
    }

    @Override
    public String getParameterName(int parameterIndex) {
        return parameterIndex == 0 ? "Median(set 1)" : "Median(set 2)";
    }
}
