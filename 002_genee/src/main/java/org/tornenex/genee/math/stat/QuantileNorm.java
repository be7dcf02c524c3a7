package org.tornenex.genee.math.stat;

import java.util.Arrays;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.stats.Sorting;

/**
 * Quantile normalisation of the columns of a dataset: the k-th smallest value of every column is
 * replaced, in place, by the mean of the k-th smallest values of all columns. NaN values are
 * ranked last, left out of the means, and stay NaN.
 */
public class QuantileNorm {
    private QuantileNorm() {
    }

    public static void qnorm(Dataset dataset) {
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();
        double[] sums = new double[rows];
        int[] counts = new int[rows];
        int[][] order = new int[columns][];
        for (int j = 0; j < columns; j++) {
            float[] column = new float[rows];
            for (int i = 0; i < rows; i++) {
                column[i] = dataset.getValue(i, j);
            }
            order[j] = Sorting.index(column, true);
            for (int k = 0; k < rows; k++) {
                float value = column[order[j][k]];
                if (!Float.isNaN(value)) {
                    sums[k] += value;
                    counts[k]++;
                }
            }
        }
        float[] means = new float[rows];
        Arrays.fill(means, Float.NaN);
        for (int k = 0; k < rows; k++) {
            if (counts[k] > 0) {
                means[k] = (float) (sums[k] / counts[k]);
            }
        }
        for (int j = 0; j < columns; j++) {
            for (int k = 0; k < rows; k++) {
                int i = order[j][k];
                if (!Float.isNaN(dataset.getValue(i, j))) {
                    dataset.setValue(i, j, means[k]);
                }
            }
        }
    }
}
