package org.tornenex.genee.clustering.cc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.HCLClusterHelper;
import org.tornenex.genee.clustering.hierarchical.algorithm.LinkageMethod;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Consensus clustering of the rows of a dataset: for each number of clusters, the rows are
 * clustered many times, each time on a random 80% of them; the consensus of two rows is the
 * fraction of the runs with both rows in which they shared a cluster. The result for each number
 * of clusters is the consensus matrix, ordered by average-linkage clustering on one minus the
 * consensus, with that dendrogram.
 */
public class CC {

    private static final double SUBSAMPLE = 0.8;

    private int[] numberOfClusters = {2};

    private int resamplingIterations = 20;

    private int seed;

    private ClusteringAlgorithm clusterer;

    private Dataset dataset;

    private final List<Dataset> resultDatasets = new ArrayList<Dataset>();

    private final List<Dendrogram> dendrograms = new ArrayList<Dendrogram>();

    public void setNumberOfClusters(int[] numberOfClusters) {
        this.numberOfClusters = numberOfClusters;
    }

    public int[] getNumberOfClusters() {
        return numberOfClusters;
    }

    public void setResamplingIterations(int resamplingIterations) {
        this.resamplingIterations = resamplingIterations;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setClusterer(ClusteringAlgorithm clusterer) {
        this.clusterer = clusterer;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void execute() {
        resultDatasets.clear();
        dendrograms.clear();
        Random random = new Random(seed);
        int n = dataset.getRowCount();
        int sampleSize = Math.max(1, (int) Math.round(n * SUBSAMPLE));
        for (int k : numberOfClusters) {
            int[][] together = new int[n][n];
            int[][] sampled = new int[n][n];
            for (int h = 0; h < resamplingIterations; h++) {
                int[] sample = sample(n, sampleSize, random);
                int[] assignments = clusterer.cluster(DatasetUtil.sliceView(dataset, sample, null),
                        Math.min(k, sample.length), random);
                for (int a = 0; a < sample.length; a++) {
                    for (int b = 0; b < sample.length; b++) {
                        sampled[sample[a]][sample[b]]++;
                        if (assignments[a] == assignments[b]) {
                            together[sample[a]][sample[b]]++;
                        }
                    }
                }
            }
            float[][] consensus = new float[n][n];
            float[][] distances = new float[n][];
            for (int i = 0; i < n; i++) {
                distances[i] = new float[i];
                for (int j = 0; j < n; j++) {
                    consensus[i][j] = sampled[i][j] == 0 ? 0 : (float) together[i][j] / sampled[i][j];
                    if (j < i) {
                        distances[i][j] = 1 - consensus[i][j];
                    }
                }
            }
            RowMajorArray2DDataset matrix = new RowMajorArray2DDataset(k + " clusters", consensus);
            MetadataUtil.copy(dataset.getRowMetadata(), matrix.getRowMetadata());
            MetadataUtil.copy(dataset.getRowMetadata(), matrix.getColumnMetadata());
            HCLClusterHelper helper = new HCLClusterHelper(matrix, distances, null, null, false, null,
                    LinkageMethod.AVERAGE_LINKAGE, null, true, null, null);
            int[] order = helper.getRowOrder();
            resultDatasets.add(DatasetUtil.sliceView(matrix, order, order));
            dendrograms.add(helper.getRowDendrogram());
        }
    }

    private static int[] sample(int n, int size, Random random) {
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i;
        }
        for (int i = 0; i < size; i++) {
            int j = i + random.nextInt(n - i);
            int tmp = all[i];
            all[i] = all[j];
            all[j] = tmp;
        }
        int[] sample = java.util.Arrays.copyOf(all, size);
        java.util.Arrays.sort(sample);
        return sample;
    }

    /**
     * The consensus matrices, one per number of clusters, in dendrogram order.
     */
    public List<Dataset> getResultDatasets() {
        return resultDatasets;
    }

    public List<Dendrogram> getDendrograms() {
        return dendrograms;
    }
}
