package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.math.stat.function.bivariate.PearsonCorrelation;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;

/**
 * One minus the Pearson correlation of the two rows.
 */
public class Correlation implements DistanceFunction {
    private PearsonCorrelation correlation = new PearsonCorrelation();

    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        DatasetRowView view1 = new DatasetRowView(dataset);
        view1.setIndex(row1);
        DatasetRowView view2 = new DatasetRowView(dataset);
        view2.setIndex(row2);
        return 1 - correlation.evaluate(view1, view2);
    }

    public String toString() {
        return "One minus pearson correlation";
    }
}
