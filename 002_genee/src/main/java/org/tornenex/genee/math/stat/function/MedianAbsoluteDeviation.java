package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.FloatList;

/**
 * A measure of the variability of a univariate sample of quantitative data. It is a robust statistic, being more
 * resilient to outliers in a data set than is standard deviation.
 */
public class MedianAbsoluteDeviation implements FloatListFunction {

    /**
     * The MAD may be adjusted by multiplying by a constant so that it is consistent with a normal distribution.
     */
    private boolean adjust = true;

    /**
     * Applied only when adjust is set; for example, a raw MAD of 2 becomes 2.9652.
     */
    private static float constant = 1.4826f;

    /**
     * Median from the most recent evaluate call, kept for getMedian; each call overwrites it.
     */
    private float median;

    @Override
    public float evaluate(FloatList list) {

        median = FloatListStatUtils.percentile(list, 50);

        // copy to array for percentile calculation
        int length = list.size();
        float[] temp = new float[length];
        for (int j = 0; j < length; j++) {
            // For {1, 2, 4} the median is 2 and the deviations are {1, 0, 2}, whose median 1 is
            // the raw MAD.
            temp[j] = Math.abs(list.getValue(j) - median);
        }

        float r = FloatListStatUtils.percentile(new ArrayFloatList(temp), 50);
        return adjust ? r * constant : r;
    }

    public float getMedian() {
        return median;
    }

    @Override
    public String toString() {
        return "Median absolute deviation";
    }

    /**
     * The static form always applies the constant, whatever any instance's adjust setting is, and
     * stores no median.
     */
    public static float mad(FloatList list) {
        float median = FloatListStatUtils.percentile(list, 50);

        // copy to array for percentile calculation
        int length = list.size();
        float[] temp = new float[length];
        for (int j = 0; j < length; j++) {
            temp[j] = Math.abs(list.getValue(j) - median);
        }

        float r = constant * FloatListStatUtils.percentile(new ArrayFloatList(temp), 50);
        return r;
    }

}
