/*
 * Scores two lists by the positions present (value above 0) in either but not both, divided by the
 * positions present in either.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

public class JaccardDistance implements BivariateFloatListFunction {

    @Override
    public float evaluate(FloatList listOne, FloatList listTwo) {
        float orCount = 0.0f;
        float andCount = 0.0f;

        int size = listOne.size();
        for (int i = 0; i < size; i++) {
            boolean x = listOne.getValue(i) > 0;
            boolean y = listTwo.getValue(i) > 0;
            if (x && y) {
                andCount += 1.0;
            }
            if (x || y) {
                orCount += 1.0;
            }
        }

        // Example: [1, 0, 2] and [3, 0, 0] give (2 - 1) / 2 = 0.5; with no positive value anywhere
        // this is 0/0, which is NaN.
        return (orCount - andCount) / orCount;
    }

    @Override
    public String toString() {
        return "Jaccard distance";
    }
}
