package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.matrix.FloatList;

public class SignalToNoise extends AbstractTwoClassStatistic {

    public SignalToNoise() {
        super();
    }

    /**
     * Turns the deviation floor on, using the given fraction of each class mean.
     */
    public SignalToNoise(float minStandardDeviationPercent) {
        super();
        setEnableMinStandardDeviationPercent(true);
        setMinStandardDeviationPercent(minStandardDeviationPercent);
    }

    /**
     * Difference of class means divided by sum of class standard deviations
     *
     * @param list  class one
     * @param list2 class two
     * @return signal to noise ratio
     */
    @Override
    public float evaluate(FloatList list, FloatList list2) {
        // simple float mean unless reset
        final float class1Mean = useMedian ? percentile.evaluate(list) : mean.evaluate(list);
        final float class2Mean = useMedian ? percentile.evaluate(list2) : mean.evaluate(list2);

        // compute variance given class mean
        float class1Std = standardDeviation.evaluate(list, class1Mean);
        float class2Std = standardDeviation.evaluate(list2, class2Mean);

        // When both deviations are zero the method returns 0 before any flooring, so equal-valued
        // classes never divide by zero, even with the floor off.
        if(class1Std == 0 && class2Std == 0) {
            return 0;
        }

        if (minStandardDeviation) {
            /* make sure std isn't 0 or less than x% of mean. x% of mean helps to control
            * z-score in normalized data with 0 or near 0 mean so that they are not inflated
            * */
            class1Std = StandardDeviation.thresholdStandardDeviation(class1Mean, class1Std, minStandardDeviationPercent);
            class2Std = StandardDeviation.thresholdStandardDeviation(class2Mean, class2Std, minStandardDeviationPercent);
        }

        // Means 5 and 3 with deviations 0.5 and 1.5 give 2 / 2 = 1.
        final float Sxi = (class1Mean - class2Mean) / (class1Std + class2Std);
        return Sxi;
    }

    @Override
    public String toString() {
        return "Signal to noise" + (useMedian ? " (median)" : "");
    }

}
