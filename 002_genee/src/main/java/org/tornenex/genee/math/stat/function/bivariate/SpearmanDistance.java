package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * One minus the Spearman rank correlation.
 */
public class SpearmanDistance implements BivariateFloatListFunction {
    private SpearmanCorrelation correlation = new SpearmanCorrelation();

    @Override
    public float evaluate(FloatList list1, FloatList list2) {
        return 1 - correlation.evaluate(list1, list2);
    }

    @Override
    public String toString() {
        return "One minus spearman rank correlation";
    }
}
