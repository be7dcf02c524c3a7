package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.FloatList;

public class StandardDeviation implements FloatListFunction
{
    /**
     * Center used by the most recent evaluate call; each call overwrites it.
     */
    private float mean;

    @Override
    public float evaluate(FloatList list)
    {
        mean = Mean.mean(list);

        return FloatListStatUtils.stdev(list, mean);
    }

    /**
     * Takes the center as given instead of recomputing the mean, so a median can be passed in.
     */
    public float evaluate(FloatList list, float mean)
    {
        this.mean = mean;
        return FloatListStatUtils.stdev(list, mean);
    }

    public float getMean()
    {
        return mean;
    }

    /**
     * @param mean
     * @param standardDeviation    standard deviation
     * @param percent
     * @return if standard deviation < percent of mean, returns percent of mean, otherwise returns
     * standard deviation; the result is never less than percent
     */
    public static float thresholdStandardDeviation(float mean, float standardDeviation, float percent)
    {
        float returnValue = standardDeviation;

        // select standard deviation to be used as x percent of the mean

        float absMean = Math.abs(mean);

        // With mean -20 and percent 0.05 the floor is 1, so a deviation of 0.4 becomes 1; the
        // result never falls below percent itself.
        float minStdev = percent * absMean;

        if (minStdev > standardDeviation)
            returnValue = minStdev;

        // now apply another min threshold based on the
        // normalized data

        if (returnValue < percent)
            returnValue = percent;

        return returnValue;
    }
}
