package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * The sum of absolute differences over the pairs with no NaN on either side.
 */
public class CityBlock implements BivariateFloatListFunction {

    @Override
    public float evaluate(FloatList list1, FloatList list2) {
        double sum = 0;
        for (int i = 0, n = list1.size(); i < n; i++) {
            float x = list1.getValue(i);
            float y = list2.getValue(i);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                sum += Math.abs(x - y);
            }
        }
        return (float) sum;
    }

    @Override
    public String toString() {
        return "City-block distance";
    }
}
