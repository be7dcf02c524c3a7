package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.math.stat.function.bivariate.KendallsTauCorrelation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;

/**
 * One minus Kendall's tau of the two rows.
 */
public class KendallsDistance implements DistanceFunction {
    private KendallsTauCorrelation correlation = new KendallsTauCorrelation();

    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        DatasetRowView view1 = new DatasetRowView(dataset);
        view1.setIndex(row1);
        DatasetRowView view2 = new DatasetRowView(dataset);
        view2.setIndex(row2);
        return 1 - correlation.evaluate(view1, view2);
    }

    public String toString() {
        return "Kendall's tau distance";
    }
}
