package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

public class Mean implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return mean(list);
    }

    /**
     * NaN entries are skipped; an empty or all-NaN list returns NaN.
     */
    public static float mean(FloatList list) {
        double sum = 0;
        int count = 0;
        int size = list.size();
        for(int i=0; i<size; i++) {
            float value = list.getValue(i);
            if(!Float.isNaN(value)) {
                sum += value;
                count++;
            }
        }
        return count == 0 ? Float.NaN : (float) (sum / count);
    }

    @Override
    public String toString()
    {
        return "Mean";
    }
}
