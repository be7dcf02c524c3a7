package org.tornenex.genee.math.stat.function.bivariate;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.tornenex.genee.matrix.FloatList;

/**
 * Fishers exact test for binary variables (two values 0 or 1).  This is a comparison of two FloatLists to determine
 * if on average they are "enriched" for 1's
 * <p/>
 * Returns a negative number if the lower test wins, and a positive number if the upper test wins.
 */
public class FisherTest implements BivariateFloatListFunction {

    /**
     * Reused across calls and reset at the start of each one, so concurrent calls on one instance
     * would mix their counts.
     */
    private int[][] table = new int[2][2];


    @Override
    public float evaluate(FloatList list1, FloatList list2) {

        table[0][0] = 0;
        table[0][1] = 0;
        table[1][0] = 0;
        table[1][1] = 0;

        int ncols = list1.size();
        for (int j = 0; j < ncols; j++) {
            float v1 = list1.getValue(j);
            float v2 = list2.getValue(j);
            // Only positions where list1 is exactly 0 or 1 are counted; row 0 means list2 is
            // nonzero, column 0 means list1 is 1.
            if (v1 == 0) {
                table[v2 == 0 ? 1 : 0][1]++;
            } else if (v1 == 1) {
                table[v2 == 0 ? 1 : 0][0]++;
            }
        }

        int populationSize = table[0][0] + table[0][1] + table[1][0] + table[1][1];
        int numberOfSuccesses = table[0][0] + table[0][1];
        int x = table[0][0];
        int sampleSize = table[0][0] + table[1][0];

        HypergeometricDistribution dist = new HypergeometricDistribution(populationSize, numberOfSuccesses, sampleSize);
        float upper = (float) dist.upperCumulativeProbability(x);
        float lower = (float) dist.cumulativeProbability(x);

        // The sign shows which tail is smaller: the lower-tail p-value is returned negated,
        // otherwise the upper-tail p-value is returned; ties return the upper.
        return lower < upper ? -lower : upper;
    }

    @Override
    public String toString() {
        return "Fishers Exact Test";
    }

}
