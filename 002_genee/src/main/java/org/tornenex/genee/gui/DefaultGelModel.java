/*
 * Ranks the entries of one row of a distance matrix, the reference row, and records that row's
 * minimum and maximum. setDistanceMatrix must come before setDistanceMatrixRefIndex. size,
 * getActualRank and a non-delegating getRankForTheta all need the ranks that the latter sets. When
 * another model is set as rank supplier, getRankForTheta takes ranks from it while getActualRank
 * keeps this model's own.
 */
package org.tornenex.genee.gui;

import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.stats.Sorting;

public class DefaultGelModel implements GelModel {

    private Dataset distanceMatrix;
    private int[] ranks;
    private float maxDistance;
    private float minDistance;
    private GelModel rankSupplier;
    private int referenceIndex;

    @Override
    public DefaultGelModel copy() {
        final DefaultGelModel model = new DefaultGelModel();
        model.distanceMatrix = distanceMatrix;
        model.ranks = ranks;
        model.maxDistance = maxDistance;
        model.minDistance = minDistance;
        model.rankSupplier = rankSupplier != null ? rankSupplier.copy() : null;
        model.referenceIndex = referenceIndex;
        return model;
    }

    @Override
    public float getDistance(int index) {
        // The reference row is the first matrix index and index is the column.
        return distanceMatrix.getValue(referenceIndex, index);
    }

    @Override
    public Dataset getDistanceMatrix() {
        return distanceMatrix;
    }

    @Override
    public float getMaxDistance() {
        return maxDistance;
    }

    @Override
    public float getMinDistance() {
        return minDistance;
    }

    @Override
    public float getRankForTheta(int index) {
        return rankSupplier != null ? rankSupplier.getRankForTheta(index) : ranks[index];
    }

    @Override
    public float getActualRank(int index) {
        return ranks[index];
    }

    public int getReferenceIndex() {
        return referenceIndex;
    }

    @Override
    public GelModel getRankSupplier() {
        return rankSupplier;
    }

    public void setDistanceMatrix(Dataset distanceMatrix) {
        this.distanceMatrix = distanceMatrix;
    }

    @Override
    public void setDistanceMatrixRefIndex(int referenceIndex) {
        this.referenceIndex = referenceIndex;
        float[] values = new float[distanceMatrix.getColumnCount()];
        // These start values mean an empty row leaves min at Float.MAX_VALUE and max at
        // -Float.MAX_VALUE.
        maxDistance = -Float.MAX_VALUE;
        minDistance = Float.MAX_VALUE;
        int ncols = distanceMatrix.getColumnCount();
        for (int j = 0; j < ncols; j++) {
            float val = distanceMatrix.getValue(referenceIndex, j);
            maxDistance = Math.max(maxDistance, val);
            minDistance = Math.min(minDistance, val);
            values[j] = val;
        }
        // Sorting.index orders the row values, and Sorting.rank turns that order into one rank per
        // column position.
        int[] indices = Sorting.index(values, true);
        ranks = Sorting.rank(indices);
    }

    @Override
    public void setRankSupplier(GelModel rankSupplier) {
        // A model supplying its own ranks would make getRankForTheta call itself without end, so a
        // self reference is stored as null.
        if (this == rankSupplier) rankSupplier = null;
        this.rankSupplier = rankSupplier;
    }

    @Override
    public int size() {
        return ranks.length;
    }

}
