/*
 * Computes Spearman rank correlation: pairs where either value is NaN are dropped, the remaining
 * values of each list are ranked with ties averaged, and the Pearson correlation of the two rank
 * arrays is returned as a float. The correlation object is built once and reused for every call.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import gnu.trove.list.array.TDoubleArrayList;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.NaturalRanking;
import org.tornenex.genee.matrix.FloatList;

public class SpearmanCorrelation implements BivariateFloatListFunction
{

    private PearsonsCorrelation corr;

    public SpearmanCorrelation()
    {
        corr = new PearsonsCorrelation();
    }

    @Override
    public float evaluate(FloatList data1, FloatList data2)
    {
        // Unequal lengths are rejected before any pairing, since values are matched by position.
        if (data1.size() != data2.size())
        {
            throw new IllegalArgumentException(
                    "Size of lists must be equal.");
        }

        int n = data1.size();
        TDoubleArrayList a1 = new TDoubleArrayList();
        TDoubleArrayList a2 = new TDoubleArrayList();
        float f1;
        float f2;

        for (int i = 0; i < n; i++)
        {
            f1 = data1.getValue(i);
            f2 = data2.getValue(i);

            // Example: [10, NaN, 30, 20] with [1, 5, 3, 2] keeps three pairs whose ranks are both
            // [1, 3, 2], giving 1.
            if (!Float.isNaN(f1) && !Float.isNaN(f2))
            {
                a1.add(f1);
                a2.add(f2);
            }
        }


        // When fewer than two complete pairs remain, returns NaN without calling the correlation.
        if(a1.size() < 2) {
            return Float.NaN;
        }

        // Pearson correlation of the ranks
        return (float) corr.correlation(new NaturalRanking(NaNStrategy.FIXED).rank(a1.toArray()),
                new NaturalRanking(NaNStrategy.FIXED).rank(a2.toArray()));
    }


    @Override
    public String toString()
    {
        return "Spearman rank correlation";
    }
}
