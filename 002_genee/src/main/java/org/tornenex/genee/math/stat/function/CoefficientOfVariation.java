package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.FloatList;

/**
 * Standard deviation divided by the mean.
 */
public class CoefficientOfVariation implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return cv(list);
    }

    public static float cv(FloatList list) {
        float mean = Mean.mean(list);
        return FloatListStatUtils.stdev(list, mean) / mean;
    }

    @Override
    public String toString()
    {
        return "Coefficient of variation";
    }
}
