package org.tornenex.genee.clustering.kmeans;

import java.util.Random;

import org.tornenex.genee.clustering.cc.AbstractClusteringAlgorithm;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

/**
 * K-means clustering of the rows by Euclidean distance: k rows chosen at random start as centres,
 * then rows are assigned to their nearest centre and centres moved to the mean of their rows until
 * nothing changes or the iterations run out. Missing values are left out of distances and means.
 */
public class KMeansClusterer extends AbstractClusteringAlgorithm {

    private int iterations = 100;

    @Override
    public void setDistanceFunction(DistanceFunction distanceFunction) {
    }

    @Override
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    @Override
    public int[] cluster(Dataset dataset, int k, Random random) {
        int n = dataset.getRowCount();
        int m = dataset.getColumnCount();
        k = Math.min(k, n);
        float[][] centres = new float[k][m];
        int[] start = new int[n];
        for (int i = 0; i < n; i++) {
            start[i] = i;
        }
        for (int c = 0; c < k; c++) {
            int pick = c + random.nextInt(n - c);
            int tmp = start[c];
            start[c] = start[pick];
            start[pick] = tmp;
            for (int j = 0; j < m; j++) {
                centres[c][j] = dataset.getValue(start[c], j);
            }
        }
        int[] assignments = new int[n];
        java.util.Arrays.fill(assignments, -1);
        for (int iteration = 0; iteration < iterations; iteration++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                int best = 0;
                double bestDistance = Double.POSITIVE_INFINITY;
                for (int c = 0; c < k; c++) {
                    double d = distance(dataset, i, centres[c]);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = c;
                    }
                }
                if (assignments[i] != best) {
                    assignments[i] = best;
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
            for (int c = 0; c < k; c++) {
                for (int j = 0; j < m; j++) {
                    double sum = 0;
                    int count = 0;
                    for (int i = 0; i < n; i++) {
                        float v = dataset.getValue(i, j);
                        if (assignments[i] == c && !Float.isNaN(v)) {
                            sum += v;
                            count++;
                        }
                    }
                    if (count > 0) {
                        centres[c][j] = (float) (sum / count);
                    }
                }
            }
        }
        return assignments;
    }

    static double distance(Dataset dataset, int row, float[] centre) {
        double sum = 0;
        for (int j = 0; j < centre.length; j++) {
            float v = dataset.getValue(row, j);
            if (!Float.isNaN(v) && !Float.isNaN(centre[j])) {
                double d = v - centre[j];
                sum += d * d;
            }
        }
        return sum;
    }
}
