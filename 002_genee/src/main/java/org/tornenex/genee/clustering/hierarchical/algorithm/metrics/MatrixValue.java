package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.matrix.Dataset;

/**
 * The value of cell (row1, row2) of a distance matrix.
 */
public class MatrixValue implements PrecomputedDistance {
    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        return dataset.getValue(row1, row2);
    }
}
