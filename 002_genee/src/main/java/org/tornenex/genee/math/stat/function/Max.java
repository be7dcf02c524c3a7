/*
 * Returns the largest non-NaN value in a list, or NaN when the list is empty or holds only NaN;
 * evaluate and the array overload both delegate to the static max.
 */
package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.FloatList;

public class Max implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return max(list);
    }

    public static float max(FloatList list) {

        float max = -Float.MAX_VALUE;
        // Without this flag an all-NaN list would return the starting value instead of NaN; [NaN,
        // 3, -1] sets it and gives 3.
        boolean nonNanFound = false;
        int size = list.size();


        for(int i=0; i<size; i++) {
            float d = list.getValue(i);

            if(!Float.isNaN(d)) {

                nonNanFound = true;

                // Compare max to value
                max = d > max ? d : max;
            }
        }

        return nonNanFound ? max : Float.NaN;
    }

    public static float evaluate(float[] values) {
        return max(new ArrayFloatList(values));
    }


    @Override
    public String toString()
    {
        return "Max";
    }
}
