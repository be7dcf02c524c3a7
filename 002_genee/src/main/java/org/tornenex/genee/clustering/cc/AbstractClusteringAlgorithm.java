package org.tornenex.genee.clustering.cc;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.tornenex.genee.matrix.Dataset;

/**
 * Runs cluster(dataset, k, random) for the dataset and number of clusters set beforehand and keeps
 * the rows of each cluster.
 */
public abstract class AbstractClusteringAlgorithm implements ClusteringAlgorithm {

    private Dataset dataset;
    private int numberOfClusters;
    private int[] assignments = new int[0];
    private Random random = new Random();

    public void execute() {
        assignments = cluster(dataset, numberOfClusters, random);
    }

    public int[] getIndices(int cluster) {
        TIntArrayList indices = new TIntArrayList();
        for (int i = 0; i < assignments.length; i++) {
            if (assignments[i] == cluster) {
                indices.add(i);
            }
        }
        return indices.toArray();
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void setNumberOfClusters(int k) {
        this.numberOfClusters = k;
    }
}
