/*
 * One point of an enrichment walk, holding a hit's correlation, rank and running score; the id is
 * attached afterwards through setId, and marker points carry NaN correlation.
 */
package org.tornenex.genee.gsea;

public class KSElement {
    private float correlation;
    private String id;
    private int rank;
    private float runningScore;

    public KSElement(float correlation, int rank, float runningScore) {
        this.correlation = correlation;
        this.rank = rank;
        this.runningScore = runningScore;
    }

    public float getCorrelation() {
        return correlation;
    }

    public String getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public float getRunningScore() {
        return runningScore;
    }

    public void setId(String id) {
        this.id = id;
    }
}
