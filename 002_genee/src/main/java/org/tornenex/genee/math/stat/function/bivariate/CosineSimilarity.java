package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * The cosine of the angle between the two lists, over the pairs with no NaN on either side.
 */
public class CosineSimilarity implements BivariateFloatListFunction {

    @Override
    public float evaluate(FloatList list1, FloatList list2) {
        double dot = 0;
        double xx = 0;
        double yy = 0;
        for (int i = 0, n = list1.size(); i < n; i++) {
            float x = list1.getValue(i);
            float y = list2.getValue(i);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                dot += x * y;
                xx += x * x;
                yy += y * y;
            }
        }
        return (float) (dot / Math.sqrt(xx * yy));
    }

    @Override
    public String toString() {
        return "Cosine similarity";
    }
}
