/*
 * Replaces each element of the list in place with its z-score about the list's own mean and
 * standard deviation. Both values are kept in fields for the getters and the deviation is
 * returned. The getters reflect only the latest call to evaluate and read 0 before the first one.
 */
package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

/**
 * Performs a rowwise z-score transform
 */
public class ZScoreTransform implements FloatListFunction {

    private float mean;
    private float standardDeviation;


    /**
     * {@inheritDoc}
     */
    @Override
    public float evaluate(FloatList data) {

        mean = FloatListStatUtils.mean(data);
        // The mean is passed in, so the list is not scanned a second time to recompute it.
        standardDeviation = FloatListStatUtils.stdev(data, mean);
        final int length = data.size();
        for (int j = 0; j < length; j++) {
            float d = data.getValue(j);
            // For a constant list the deviation is 0, so every element becomes NaN.
            d = (d - mean) / standardDeviation;
            data.setValue(j, d);
        }
        return standardDeviation;

    }

    public float getMean() {
        return mean;
    }

    public float getStandardDeviation() {
        return standardDeviation;
    }

    @Override
    public String toString() {
        return "Z-Score Transform";
    }

}
