package org.tornenex.genee.math.stat.function.multivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * A statistic computed from several lists of values, shown as parameters joined by operations.
 */
public interface MultivariateFloatListFunction {
    float evaluate(FloatList... lists);

    int getParameterCount();

    String getOperationName(int parameterIndex);

    String getParameterName(int parameterIndex);
}
