package org.tornenex.genee.math.stat.function.bivariate;

import gnu.trove.list.array.TDoubleArrayList;

import org.apache.commons.math3.stat.correlation.KendallsCorrelation;
import org.tornenex.genee.matrix.FloatList;

/**
 * Kendall's tau-b of the pairs with no NaN on either side; NaN when no pair remains.
 */
public class KendallsTauCorrelation implements BivariateFloatListFunction {
    private KendallsCorrelation corr = new KendallsCorrelation();

    @Override
    public float evaluate(FloatList list1, FloatList list2) {
        TDoubleArrayList a1 = new TDoubleArrayList();
        TDoubleArrayList a2 = new TDoubleArrayList();
        for (int i = 0, n = list1.size(); i < n; i++) {
            float x = list1.getValue(i);
            float y = list2.getValue(i);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                a1.add(x);
                a2.add(y);
            }
        }
        if (a1.size() == 0) {
            return Float.NaN;
        }
        return (float) corr.correlation(a1.toArray(), a2.toArray());
    }

    @Override
    public String toString() {
        return "Kendall's tau correlation";
    }
}
