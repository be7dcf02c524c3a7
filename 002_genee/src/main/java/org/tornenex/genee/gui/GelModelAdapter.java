/*
 * Forwards each GelModel call to a wrapped model, so an anonymous subclass can replace a single
 * method, as changeReference does for getRankForTheta.
 */
package org.tornenex.genee.gui;

import org.tornenex.genee.matrix.Dataset;

public class GelModelAdapter implements GelModel {
    private GelModel model;

    public float getActualRank(int index) {
        return model.getActualRank(index);
    }

    /**
     * Returns the wrapped model's copy, so an overridden method is not carried into it.
     */
    public GelModel copy() {
        return model.copy();
    }

    public Dataset getDistanceMatrix() {
        return model.getDistanceMatrix();
    }

    public void setDistanceMatrixRefIndex(int referenceIndex) {
        model.setDistanceMatrixRefIndex(referenceIndex);
    }

    public GelModel getRankSupplier() {
        return model.getRankSupplier();
    }

    public GelModelAdapter(GelModel model) {
        this.model = model;
    }

    public float getDistance(int index) {
        return model.getDistance(index);
    }

    public float getMaxDistance() {
        return model.getMaxDistance();
    }

    public float getMinDistance() {
        return model.getMinDistance();
    }

    public float getRankForTheta(int index) {
        return model.getRankForTheta(index);
    }

    public void setModel(GelModel model) {
        this.model = model;
    }

    /**
     * Sets the supplier on the wrapped model, not on the adapter, so the wrapped model keeps it
     * after the adapter is dropped.
     */
    public void setRankSupplier(GelModel model) {
        this.model.setRankSupplier(model);
    }

    public int size() {
        return model.size();
    }
}
