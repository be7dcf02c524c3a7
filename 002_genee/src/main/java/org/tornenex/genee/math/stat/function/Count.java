/*
 * Scans a list once and returns, as a float, how many entries are neither NaN nor zero; evaluate
 * and the static count share the same loop.
 */
package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

/**
 * Counts the non 0 and non NaN values in a list.
 */
public class Count implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return count(list);
    }

    public static float count(FloatList list) {
        int count = 0;
        int size = list.size();

        for(int i=0; i<size; i++) {
            float value = list.getValue(i);

            // Negative values count too; for example [0, -2, NaN, 5] gives 2.
            if(!Float.isNaN(value) && value != 0) {
                count++;
            }
        }

        return count;
    }


    @Override
    public String toString()
    {
        return "Count";
    }
}
