package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.math.stat.function.bivariate.SpearmanCorrelation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;

/**
 * One minus the Spearman rank correlation of the two rows.
 */
public class Spearman implements DistanceFunction {
    private SpearmanCorrelation correlation = new SpearmanCorrelation();

    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        DatasetRowView view1 = new DatasetRowView(dataset);
        view1.setIndex(row1);
        DatasetRowView view2 = new DatasetRowView(dataset);
        view2.setIndex(row2);
        return 1 - correlation.evaluate(view1, view2);
    }

    /**
     * Replaces each column of the array, indexed [row][column], by the ranks of its values (1 for
     * the smallest; ties share their mean rank). NaN values stay NaN.
     */
    public static void columnRankNormalize(float[][] array) {
        if (array.length == 0) {
            return;
        }
        org.apache.commons.math3.stat.ranking.NaturalRanking ranking = new org.apache.commons.math3.stat.ranking.NaturalRanking(
                org.apache.commons.math3.stat.ranking.NaNStrategy.FIXED);
        for (int j = 0, ncols = array[0].length; j < ncols; j++) {
            double[] column = new double[array.length];
            for (int i = 0; i < array.length; i++) {
                column[i] = array[i][j];
            }
            double[] ranks = ranking.rank(column);
            for (int i = 0; i < array.length; i++) {
                array[i][j] = Float.isNaN(array[i][j]) ? Float.NaN : (float) ranks[i];
            }
        }
    }

    public String toString() {
        return "One minus spearman rank correlation";
    }
}
