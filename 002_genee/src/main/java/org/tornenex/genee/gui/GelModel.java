/*
 * Supplies what a gel draws: each item's distance from a reference item and its range, two ranks
 * per item, and an attachable rank-supplier model.
 */
package org.tornenex.genee.gui;

import org.tornenex.genee.matrix.Dataset;

public interface GelModel {
    float getDistance(int index);

    float getMaxDistance();

    float getMinDistance();

    float getRankForTheta(int index);

    int size();

    Dataset getDistanceMatrix();

    void setDistanceMatrixRefIndex(int referenceIndex);

    GelModel copy();

    GelModel getRankSupplier();

    void setRankSupplier(GelModel rankSupplier);

    float getActualRank(int index);
}
