package org.tornenex.genee.clustering.cc;

import java.util.Random;

import org.tornenex.genee.clustering.hierarchical.algorithm.metrics.DistanceFunction;
import org.tornenex.genee.matrix.Dataset;

/**
 * Partitions the rows of a dataset into a number of clusters.
 */
public interface ClusteringAlgorithm {

    /**
     * @return the cluster (0 to k - 1) of each row
     */
    int[] cluster(Dataset dataset, int k, Random random);

    /**
     * Clusters the dataset set by setDataset into the number of clusters set by
     * setNumberOfClusters; getIndices then gives the rows of each cluster.
     */
    void execute();

    /**
     * @return the rows of the cluster (0 to k - 1) found by the last execute
     */
    int[] getIndices(int cluster);

    void setDataset(Dataset dataset);

    /**
     * The distance between rows; null for the algorithm's default.
     */
    void setDistanceFunction(DistanceFunction distanceFunction);

    /**
     * The number of iterations for algorithms that iterate.
     */
    void setIterations(int iterations);

    void setNumberOfClusters(int k);
}
