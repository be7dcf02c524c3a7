package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * The square root of the sum of squared differences over the pairs with no NaN on either side.
 */
public class EuclideanDistance implements BivariateFloatListFunction {

    @Override
    public float evaluate(FloatList list1, FloatList list2) {
        double sum = 0;
        for (int i = 0, n = list1.size(); i < n; i++) {
            float x = list1.getValue(i);
            float y = list2.getValue(i);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                double diff = x - y;
                sum += diff * diff;
            }
        }
        return (float) Math.sqrt(sum);
    }

    @Override
    public String toString() {
        return "Euclidean distance";
    }
}
