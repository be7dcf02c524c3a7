/*
 * Adds a fixed amount to every element of the list in place. The amount is 0 until setValue is
 * called.
 */
package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

public class Add implements FloatListFunction {
    private float value;

    /**
     * {@inheritDoc}
     */
    @Override
    public float evaluate(FloatList list) {
        final int length = list.size();
        for (int j = 0; j < length; j++) {
            float d = list.getValue(j);
            d += value;
            list.setValue(j, d);
        }
        // The return value carries no result; the effect is the change written into the list.
        return 0;
    }

    /**
     * Set the value to add
     * @param value the value to add
     */
    public void setValue(float value) {
        this.value = value;
    }
}
