/*
 * Divides every element of the list in place by the value the wrapped function computes on that
 * same list, and returns that divisor.
 */
package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

public class RowScale implements FloatListFunction {
    private FloatListFunction function;

    public RowScale(FloatListFunction function) {
        this.function = function;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float evaluate(FloatList data) {
        // The divisor is computed before any element changes, so it comes from the unscaled data.
        // A mean of 4 for [2, 4, 6] gives [0.5, 1, 1.5]. A divisor of 0 yields infinities or NaN.
        final float f = function.evaluate(data);
        final int columns = data.size();
        for (int j = 0; j < columns; j++) {
            float d = data.getValue(j);
            d /= f;
            data.setValue(j, d);
        }
        return f;
    }
}
