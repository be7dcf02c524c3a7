package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

/**
 * Replaces every element by its base 2 logarithm, in place. The return value is always 0.
 */
public class LogScale implements FloatListFunction {
    @Override
    public float evaluate(FloatList list) {
        for (int j = 0, length = list.size(); j < length; j++) {
            list.setValue(j, LogScaleUnivariateFunction.log2(list.getValue(j)));
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Log 2";
    }
}
