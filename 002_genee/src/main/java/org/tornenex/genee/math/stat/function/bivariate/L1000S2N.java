/*
 * Signal-to-noise score for two lists: difference of means over the sum of floored standard
 * deviations. If either list has one element, it returns the plain difference of means instead, or
 * 0 when qnorm is set and both means are below 6.
 */
package org.tornenex.genee.math.stat.function.bivariate;

import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.matrix.FloatList;

public class L1000S2N implements BivariateFloatListFunction {

    protected Mean mean = new Mean();

    protected float percent = .025f;

    protected boolean qnorm;

    protected StandardDeviation standardDeviation = new StandardDeviation();

    public L1000S2N(boolean qnorm) {
        this.qnorm = qnorm;
    }

    @Override
    public float evaluate(FloatList list1, FloatList list2) {

        if (list1.size() == 1 || list2.size() == 1) {

            float class1Mean = mean.evaluate(list1);
            float class2Mean = mean.evaluate(list2);

            if (qnorm && class1Mean < 6 && class2Mean < 6) {
                return 0;
            } else {
                return class1Mean - class2Mean;
            }
        }

        float class1Mean = mean.evaluate(list1);
        float class2Mean = mean.evaluate(list2);

        float class1Std = standardDeviation(list1, class1Mean);

        float class2Std = standardDeviation(list2, class2Mean);

        return (class1Mean - class2Mean) / (class1Std + class2Std);

    }

    private float standardDeviation(FloatList list, float mean) {
        float std = standardDeviation.evaluate(list, mean);

        // Lists shorter than 10 get a floor of percent and of percent times the absolute mean; a
        // list of 5 with mean 8 and deviation 0.1 gets max(0.025, 0.1, 0.2) = 0.2.
        if (list.size() < 10) {
            std = Math.max(percent, Math.max(std, percent * Math.abs(mean)));
        } else if (std == 0) {
            std = percent;
        }

        return std;

    }
}
