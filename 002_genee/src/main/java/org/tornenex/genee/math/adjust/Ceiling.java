package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

/**
 * Lowers every element above the ceiling to the ceiling, in place. NaN stays NaN. The return value
 * is always 0.
 */
public class Ceiling implements FloatListFunction {
    private float ceiling;

    @Override
    public float evaluate(FloatList list) {
        for (int j = 0, length = list.size(); j < length; j++) {
            if (list.getValue(j) > ceiling) {
                list.setValue(j, ceiling);
            }
        }
        return 0;
    }

    public void setCeiling(float ceiling) {
        this.ceiling = ceiling;
    }

    @Override
    public String toString() {
        return "Ceiling " + ceiling;
    }
}
