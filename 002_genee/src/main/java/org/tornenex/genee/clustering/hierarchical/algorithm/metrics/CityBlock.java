package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.matrix.Dataset;

/**
 * The weighted sum of absolute differences; columns with a NaN in either row are skipped.
 */
public class CityBlock implements DistanceFunction {
    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        double sum = 0;
        for (int j = 0, ncols = dataset.getColumnCount(); j < ncols; j++) {
            float x = dataset.getValue(row1, j);
            float y = dataset.getValue(row2, j);
            if (!Float.isNaN(x) && !Float.isNaN(y)) {
                sum += (weights == null ? 1 : weights[j]) * Math.abs(x - y);
            }
        }
        return (float) sum;
    }

    public String toString() {
        return "City-block distance";
    }
}
