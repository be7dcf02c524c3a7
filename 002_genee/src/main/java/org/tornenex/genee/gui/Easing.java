package org.tornenex.genee.gui;

import org.tornenex.genee.math.stat.function.UnivariateFloatFunction;

/**
 * This class contains methods for creating common easing functions.
 *
 */
public class Easing {

    /**
     * Return a symmetric polynomial ease-in/ease-out function of the given
     * exponent, mapping [0, 1] onto [0, 1] and clamping values outside.
     */
    public static UnivariateFloatFunction easeInOutPoly(final int exp) {
        // Example with exp = 2: fraction 0.25 gives 0.5 * 0.5^2 = 0.125, and 0.75 gives 0.5 * (2 -
        // 0.25) = 0.875. Both halves meet at 0.5 when fraction is 0.5.
        return new UnivariateFloatFunction() {
            public float evaluate(float fraction) {
                if (fraction < 0) return 0;
                if (fraction > 1) return 1;
                if (fraction < 0.5) {
                    return (float) (0.5 * Math.pow(2 * fraction, exp));
                }
                return (float) (0.5 * (2 - Math.pow(2 * (1 - fraction), exp)));
            }
        };
    }
}
