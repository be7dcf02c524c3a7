/*
 * Computes the median of the first FloatList minus the median of the second, each median taken as
 * the 50th percentile, and labels its two parameters for display with "-" as the operation.
 */
package org.tornenex.genee.math.stat.function.multivariate;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.FloatList;

public class BivariateMedian1MinusMedian2 implements MultivariateFloatListFunction {
    @Override
    public float evaluate(FloatList... lists) {
        // Only lists[0] and lists[1] are read. Any extra lists are ignored, and fewer than two
        // throws ArrayIndexOutOfBoundsException.
        float median1 = FloatListStatUtils.percentile(lists[0], 50);
        float median2 = FloatListStatUtils.percentile(lists[1], 50);
        return median1 - median2;
    }

    public String toString() {
        return "Median(set 1) - Median(set 2)";
    }

    @Override
    public int getParameterCount() {
        return 2;
    }

    @Override
    public String getParameterName(int parameterIndex) {
        return parameterIndex == 0 ? "Median(set 1)" : "Median(set 2)";
    }

    @Override
    public String getOperationName(int parameterIndex) {
        return "-";
    }
}
