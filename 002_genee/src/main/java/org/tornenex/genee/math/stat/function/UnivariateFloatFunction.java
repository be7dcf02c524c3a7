package org.tornenex.genee.math.stat.function;

/**
 * A function of one value.
 */
public interface UnivariateFloatFunction {
    float evaluate(float value);
}
