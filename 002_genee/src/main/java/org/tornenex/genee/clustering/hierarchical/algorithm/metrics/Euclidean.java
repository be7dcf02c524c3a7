package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.matrix.Dataset;

/**
 * The square root of the weighted sum of squared differences; columns with a NaN in either row
 * are skipped.
 */
public class Euclidean implements DistanceFunction {
    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        double sum = 0;
        for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; j++) {
            float x = dataset.getValue(row1, j);
            float y = dataset.getValue(row2, j);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                double diff = x - y;
                sum += (weights == null ? 1 : weights[j]) * diff * diff;
            }
        }
        return (float) Math.sqrt(sum);
    }

    public String toString() {
        return "Euclidean distance";
    }
}
