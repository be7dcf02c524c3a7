package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.matrix.FloatList;

/**
 * Computes the distance of between two FloatLists as 1 minus the Pearson correlation.  This function is not a true
 * measure of distance, but is sometimes used in cluster analysis.
 */
public class PearsonCorrelationDistance implements BivariateFloatListFunction {
    private PearsonCorrelation correlation = new PearsonCorrelation();

    @Override
    public float evaluate(FloatList listOne, FloatList listTwo) {

        // Ranges from 0 to 2: correlation 1 gives 0 and -1 gives 2; a zero-variance list gives 0
        // because the correlation returns 1.
        return 1 - correlation.evaluate(listOne, listTwo);
    }

    @Override
    public String toString() {
        return "One minus pearson correlation";
    }
}
