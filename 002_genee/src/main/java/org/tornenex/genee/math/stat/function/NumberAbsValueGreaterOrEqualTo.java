/*
 * Counts entries whose absolute value reaches a threshold and returns the count as a float;
 * setValue stores the threshold as its absolute value, and getParameterValue reads it back.
 */
package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

/**
 * Counts the number of absolute values greater than or equal to the set value.
 */
public class NumberAbsValueGreaterOrEqualTo implements FloatListFunction {

    private float value;

    @Override
    public float evaluate(FloatList list) {

        int count = 0;

        int length = list.size();

        for (int j = 0; j < length; j++) {
            float d = list.getValue(j);
            // NaN never passes this test; with threshold 2, [-3, 1, 2, NaN] gives 2, and the
            // default of 0 counts every non-NaN value.
            if (Math.abs(d) >= value) {
                count++;
            }
        }

        return count;
    }

    public String getDescription() {
        return "Counts the number of absolute values greater than or equal to Y.";
    }

    public float getParameterValue() {
        return value;
    }

    public void setValue(float value) {
        value = Math.abs(value);
        this.value = value;
    }
}
