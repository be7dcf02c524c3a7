package org.tornenex.genee.math.stat.function;

import org.tornenex.genee.matrix.FloatList;

/**
 * A statistic computed from one list of values.
 */
public interface FloatListFunction {
    float evaluate(FloatList list);
}
