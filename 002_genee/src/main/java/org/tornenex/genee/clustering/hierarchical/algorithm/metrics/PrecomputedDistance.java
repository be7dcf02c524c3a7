package org.tornenex.genee.clustering.hierarchical.algorithm.metrics;

/**
 * A distance read from a square dataset that already holds the distances (or similarities)
 * between items: the distance of items i and j comes from cell (i, j).
 */
public interface PrecomputedDistance extends DistanceFunction {
}
