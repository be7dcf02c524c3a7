package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

/**
 * Sample variance (divided by n - 1) of the values that are not NaN.
 */
public class Variance implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return variance(list, Mean.mean(list));
    }

    /**
     * The variance about the given center; fewer than two non-NaN values give NaN.
     */
    public static float variance(FloatList list, float mean) {
        double sum = 0;
        int count = 0;
        int size = list.size();
        for(int i=0; i<size; i++) {
            float value = list.getValue(i);
            if(!Float.isNaN(value)) {
                double diff = value - mean;
                sum += diff * diff;
                count++;
            }
        }
        return count < 2 ? Float.NaN : (float) (sum / (count - 1));
    }

    @Override
    public String toString()
    {
        return "Variance";
    }
}
