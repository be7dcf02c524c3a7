package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * A statistic or distance computed from two lists of values.
 */
public interface BivariateFloatListFunction {
    float evaluate(FloatList list1, FloatList list2);
}
