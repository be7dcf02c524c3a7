package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.matrix.Dataset;

/**
 * One minus the value of cell (row1, row2) of a similarity matrix.
 */
public class OneMinusMatrixValue implements PrecomputedDistance {
    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        return 1 - dataset.getValue(row1, row2);
    }
}
