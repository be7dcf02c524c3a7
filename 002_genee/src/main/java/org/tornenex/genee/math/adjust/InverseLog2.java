package org.tornenex.genee.math.adjust;

import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.matrix.FloatList;

/**
 * Replaces every element x by 2 to the power x, in place. The return value is always 0.
 */
public class InverseLog2 implements FloatListFunction {
    @Override
    public float evaluate(FloatList list) {
        for (int j = 0, length = list.size(); j < length; j++) {
            list.setValue(j, (float) Math.pow(2, list.getValue(j)));
        }
        return 0;
    }

    @Override
    public String toString() {
        return "Inverse log 2";
    }
}
