/*
 * Computes Pearson correlation in one pass from running sums over positions where both values are
 * non-NaN, scanning listOne's length.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

public class PearsonCorrelation implements BivariateFloatListFunction {

    @Override
    public float evaluate(FloatList listOne, FloatList listTwo) {

        float sumx = 0.0f;
        float sumxx = 0.0f;
        float sumy = 0.0f;
        float sumyy = 0.0f;
        float sumxy = 0.0f;

        int N = 0;

        int size = listOne.size();
        for (int i = 0; i < size; i++) {
            float x = listOne.getValue(i);
            float y = listTwo.getValue(i);

            if(!Float.isNaN(x) && !Float.isNaN(y)) {
                sumx += x;
                sumxx += x * x;
                sumy += y;
                sumyy += y * y;
                sumxy += x * y;

                N++;
            }
        }

        // With no complete pairs N is 0, both terms become NaN, and NaN is returned because the
        // zero check fails.
        float numr = sumxy - sumx * sumy / N;
        // A constant list such as [2, 2, 2], where 12 - 36/3 = 0, makes this 0, so 1 is returned.
        float denr = (float) Math.sqrt((sumxx - sumx * sumx / N) * (sumyy - sumy * sumy / N));

        // Avoids NaN's
        return (denr == 0) ? 1 : numr / denr;
    }

    @Override
    public String toString() {
        return "Pearson correlation";
    }

}
