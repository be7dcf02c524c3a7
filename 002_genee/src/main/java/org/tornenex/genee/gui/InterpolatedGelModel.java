/*
 * GelModel that blends two other models linearly by a fraction. Ranks are always interpolated,
 * distances only when interpolateDistance is set, and every other query delegates to the end
 * model. Start and end must be set before any query. Example: start rank 2, end rank 6, fraction
 * 0.25 gives 2 + 0.25 * 4 = 3.
 */
package org.tornenex.genee.gui;

import org.tornenex.genee.matrix.Dataset;

public class InterpolatedGelModel implements GelModel {

    // TODO -- distance matrix is not properly interpolated

    private GelModel start;
    private GelModel end;
    private float fraction;

    private boolean interpolateDistance;

    public float getDistance(int index) {
        // With interpolation off, this returns the end model's value, the same as at fraction 1.
        return !interpolateDistance ? end.getDistance(index) : start.getDistance(index) + fraction * (end.getDistance(index) - start.getDistance(index));

    }

    public Dataset getDistanceMatrix() {
        return end.getDistanceMatrix();
    }

    public GelModel getEnd() {
        return end;
    }

    /**
     * Bounds come from the end model alone, even while distances are being interpolated.
     */
    public float getMaxDistance() {
        return end.getMaxDistance();
    }

    public float getMinDistance() {
        return end.getMinDistance();
    }

    public float getRankForTheta(int index) {
        return start.getRankForTheta(index) + fraction * (end.getRankForTheta(index) - start.getRankForTheta(index));
    }

    public float getActualRank(int index) {
        return start.getActualRank(index) + fraction * (end.getActualRank(index) - start.getActualRank(index));
    }

    public GelModel getRankSupplier() {
        return null;
    }

    public GelModel getStart() {
        return start;
    }


    public boolean isInterpolateDistance() {
        return interpolateDistance;
    }

    public void setEnd(GelModel end) {
        this.end = end;
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }

    public void setInterpolateDistance(boolean interpolateDistance) {
        this.interpolateDistance = interpolateDistance;
    }

    public void setDistanceMatrixRefIndex(int referenceIndex) {
       // no-op
    }

    public void setRankSupplier(GelModel model) {
      // no-op
    }

    public void setStart(GelModel start) {
        this.start = start;
    }

    /**
     * Size is taken from end, but the interpolating getters also index start, so each index must
     * be valid in both models.
     */
    public int size() {
        return end.size();
    }

    public GelModel copy() {
       return null;
    }
}
