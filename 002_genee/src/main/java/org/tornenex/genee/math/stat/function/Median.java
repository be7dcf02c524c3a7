package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

/**
 * The 50th percentile of the values that are not NaN.
 */
public class Median implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return median(list);
    }

    public static float median(FloatList list) {
        return Percentile.percentileRemoveNans(list, 50);
    }

    @Override
    public String toString()
    {
        return "Median";
    }
}
