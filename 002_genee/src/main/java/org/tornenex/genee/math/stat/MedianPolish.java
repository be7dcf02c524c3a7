package org.tornenex.genee.math.stat;

import org.tornenex.genee.math.FloatListStatUtils;
import org.tornenex.genee.matrix.ArrayFloatList;
import org.tornenex.genee.matrix.Dataset;

/**
 * Tukey's median polish: row and column medians are swept out of a copy of the values in turn
 * until the sweeps stop changing them; the result is overall effect plus column effect for each
 * column.
 */
public class MedianPolish {
    private static final int MAX_ITERATIONS = 10;
    private static final double EPSILON = 0.01;

    private MedianPolish() {
    }

    public static float[] medianPolish(Dataset dataset) {
        int rows = dataset.getRowCount();
        int columns = dataset.getColumnCount();
        float[][] z = new float[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                z[i][j] = dataset.getValue(i, j);
            }
        }
        float[] rowEffects = new float[rows];
        float[] columnEffects = new float[columns];
        float overall = 0;
        double oldSum = 0;
        for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            float[] rowMedians = new float[rows];
            for (int i = 0; i < rows; i++) {
                rowMedians[i] = FloatListStatUtils.median(new ArrayFloatList(z[i].clone()));
                for (int j = 0; j < columns; j++) {
                    z[i][j] -= rowMedians[i];
                }
                rowEffects[i] += rowMedians[i];
            }
            float delta = FloatListStatUtils.median(new ArrayFloatList(columnEffects.clone()));
            for (int j = 0; j < columns; j++) {
                columnEffects[j] -= delta;
            }
            overall += delta;

            float[] columnMedians = new float[columns];
            for (int j = 0; j < columns; j++) {
                float[] column = new float[rows];
                for (int i = 0; i < rows; i++) {
                    column[i] = z[i][j];
                }
                columnMedians[j] = FloatListStatUtils.median(new ArrayFloatList(column));
                for (int i = 0; i < rows; i++) {
                    z[i][j] -= columnMedians[j];
                }
                columnEffects[j] += columnMedians[j];
            }
            delta = FloatListStatUtils.median(new ArrayFloatList(rowEffects.clone()));
            for (int i = 0; i < rows; i++) {
                rowEffects[i] -= delta;
            }
            overall += delta;

            double sum = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < columns; j++) {
                    if (!Float.isNaN(z[i][j])) {
                        sum += Math.abs(z[i][j]);
                    }
                }
            }
            if (sum == 0 || Math.abs(sum - oldSum) < EPSILON * sum) {
                break;
            }
            oldSum = sum;
        }
        float[] result = new float[columns];
        for (int j = 0; j < columns; j++) {
            result[j] = overall + columnEffects[j];
        }
        return result;
    }
}
