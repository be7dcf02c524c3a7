package org.tornenex.genee.clustering.som;

import java.util.Random;

import org.tornenex.genee.clustering.cc.AbstractClusteringAlgorithm;
import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

/**
 * A one-dimensional self-organizing map of k nodes: in each iteration every row, in random order,
 * pulls its nearest node, and less so that node's neighbours, towards itself, with a learning rate
 * and neighbourhood that shrink over the iterations. Each row ends in the cluster of its nearest
 * node.
 */
public class SOMClusterer extends AbstractClusteringAlgorithm {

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
        float[][] nodes = new float[k][m];
        for (int c = 0; c < k; c++) {
            int row = random.nextInt(n);
            for (int j = 0; j < m; j++) {
                float v = dataset.getValue(row, j);
                nodes[c][j] = Float.isNaN(v) ? 0 : v;
            }
        }
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int iteration = 0; iteration < iterations; iteration++) {
            float progress = iterations <= 1 ? 1 : (float) iteration / (iterations - 1);
            float rate = 0.5f * (1 - progress) + 0.01f;
            float radius = Math.max(0.5f, (k / 2f) * (1 - progress));
            for (int i = n - 1; i > 0; i--) {
                int r = random.nextInt(i + 1);
                int tmp = order[i];
                order[i] = order[r];
                order[r] = tmp;
            }
            for (int row : order) {
                int winner = nearest(dataset, row, nodes);
                for (int c = 0; c < k; c++) {
                    double influence = Math.exp(-((c - winner) * (c - winner)) / (2 * radius * radius));
                    for (int j = 0; j < m; j++) {
                        float v = dataset.getValue(row, j);
                        if (!Float.isNaN(v)) {
                            nodes[c][j] += rate * influence * (v - nodes[c][j]);
                        }
                    }
                }
            }
        }
        int[] assignments = new int[n];
        for (int i = 0; i < n; i++) {
            assignments[i] = nearest(dataset, i, nodes);
        }
        return assignments;
    }

    private static int nearest(Dataset dataset, int row, float[][] nodes) {
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int c = 0; c < nodes.length; c++) {
            double sum = 0;
            for (int j = 0; j < nodes[c].length; j++) {
                float v = dataset.getValue(row, j);
                if (!Float.isNaN(v)) {
                    double d = v - nodes[c][j];
                    sum += d * d;
                }
            }
            if (sum < bestDistance) {
                bestDistance = sum;
                best = c;
            }
        }
        return best;
    }
}
