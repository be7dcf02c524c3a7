package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

public class Sum implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return sum(list);
    }

    /**
     * NaN entries are skipped; an empty or all-NaN list gives 0.
     */
    public static float sum(FloatList list) {
        double sum = 0;
        int size = list.size();
        for(int i=0; i<size; i++) {
            float value = list.getValue(i);
            if(!Float.isNaN(value)) {
                sum += value;
            }
        }
        return (float) sum;
    }

    @Override
    public String toString()
    {
        return "Sum";
    }
}
