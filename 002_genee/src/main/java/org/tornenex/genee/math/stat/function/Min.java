/*
 * Mirrors the maximum search: returns the smallest non-NaN value in a list, or NaN when none
 * exists, with an overload that wraps a float array.
 */
package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.FloatList;

public class Min implements FloatListFunction
{
    @Override
    public float evaluate(FloatList list)
    {
        return min(list);
    }

    public static float min(FloatList list) {
        float min = Float.MAX_VALUE;
        boolean nonNanFound = false;
        int size = list.size();

        for(int i=0; i<size; i++) {
            float d = list.getValue(i);

            if(!Float.isNaN(d)) {
                nonNanFound = true;

                // Example: [4, NaN, -2] ends with min -2 and the flag set, so -2 is returned.
                min = d < min ? d : min;
            }
        }

        return nonNanFound ? min : Float.NaN;
    }

    public static float evaluate(float[] values)
    {
        return min(new ArrayFloatList(values));
    }

}
