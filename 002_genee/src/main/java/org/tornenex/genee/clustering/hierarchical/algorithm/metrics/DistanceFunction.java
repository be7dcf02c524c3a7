package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.matrix.Dataset;

/**
 * The distance between two rows of a dataset.
 */
public interface DistanceFunction {
    /**
     * @param weights a weight per column, or null for equal weights
     */
    float evaluate(Dataset dataset, float[] weights, int row1, int row2);
}
