/*
 * Builds a 2x2 table from two lists, counting each non-NaN value above 0 as a hit and any other
 * non-NaN value as a miss, then feeds it to a hypergeometric distribution. The population is every
 * counted value, successes are all hits, the sample is list one's counted values, and the observed
 * count is list one's hits. The lists may differ in length since each is scanned on its own.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.tornenex.genee.matrix.FloatList;

/**
 * Fishers exact test for one FloatList vs another, counting values greater than 0 as hits.
 * <p/>
 * Returns the two sided p-value by default, the upper tail p-value if side is 0 and the lower tail p-value otherwise.
 */
public class FisherExactTest implements BivariateFloatListFunction {
    /**
     * 2 selects two-sided, 0 the upper tail P(X >= x), and any other value the lower tail P(X <=
     * x).
     */
    private int side = 2;

    @Override
    public float evaluate(FloatList listOne, FloatList listTwo) {
        int aHit = 0;
        int aMiss = 0;

        final int size = listOne.size();
        for (int j = 0; j < size; j++) {
            float val = listOne.getValue(j);
            if (!Float.isNaN(val)) {
                if (val > 0) {
                    aHit++;
                } else {
                    aMiss++;
                }
            }
        }

        int bHit = 0;
        int bMiss = 0;

        final int size1 = listTwo.size();
        for (int j = 0; j < size1; j++) {
            float val = listTwo.getValue(j);
            if (!Float.isNaN(val)) {
                if (val > 0) {
                    bHit++;
                } else {
                    bMiss++;
                }
            }
        }

        int populationSize = aHit + aMiss + bHit + bMiss;
        int numberOfSuccesses = aHit + bHit;
        int x = aHit;
        int sampleSize = aHit + aMiss;

        HypergeometricDistribution dist = new HypergeometricDistribution(populationSize, numberOfSuccesses, sampleSize);
        if (side == 2) {
            float gt = (float) dist.upperCumulativeProbability(x);
            float lt = (float) dist.cumulativeProbability(x);
            // Doubles the smaller tail and caps it at 1; for example hits/misses 2/1 against 1/2
            // give P(X>=2) = 0.5 and P(X<=2) = 0.95, so the result is min(1, 1.0) = 1.
            return Math.min(1, 2 * Math.min(gt, lt));
        } else {
            if (side == 0) {
                return (float) dist.upperCumulativeProbability(x);
            } else {
                return (float) dist.cumulativeProbability(x);
            }
        }


    }

    public void setSide(int side) {
        this.side = side;
    }

    @Override
    public String toString() {
        return "Fisher Exact Test";
    }
}
