package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

import org.tornenex.genee.math.stat.function.bivariate.JaccardDistance;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetRowView;

/**
 * The Jaccard distance of the two rows, where a value above 0 counts as present.
 */
public class JaccardDistanceFunction implements DistanceFunction {
    private JaccardDistance distance = new JaccardDistance();

    public float evaluate(Dataset dataset, float[] weights, int row1, int row2) {
        DatasetRowView view1 = new DatasetRowView(dataset);
        view1.setIndex(row1);
        DatasetRowView view2 = new DatasetRowView(dataset);
        view2.setIndex(row2);
        return distance.evaluate(view1, view2);
    }

    public String toString() {
        return "Jaccard distance";
    }
}
