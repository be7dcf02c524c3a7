/*
 * Serializable holder for three float arrays of up, down and combined scores. The arrays are kept
 * as passed, and the per-index getters read one position of the matching array, throwing
 * ArrayIndexOutOfBoundsException past its end.
 */
package org.tornenex.genee.cmap;

import java.io.Serializable;

public class CMapQueryResult implements Serializable {

    private float[] downScores;
    private float[] scores;
    private float[] upScores;

    /**
     * Kept fixed so that serialized results still load while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public CMapQueryResult(final float[] upScores, final float[] downScores, 
                           final float[] scores) {
        this.upScores = upScores;
        this.downScores = downScores;
        this.scores = scores;
    }

    public float getDownScore(final int index) {
        return downScores[index];
    }

    public float[] getDownScores() {
        return downScores;
    }

    public float getScore(final int index) {
        return scores[index];
    }

    public float[] getScores() {
        return scores;
    }

    public float getUpScore(final int index) {
        return upScores[index];
    }

    public float[] getUpScores() {
        return upScores;
    }
}
