/*
 * Colours graph nodes by score. A node gets the configured colour only if it has a score, the
 * score is not NaN and the comparison filter accepts it; every other node is black. Scores come
 * from update, which builds a fresh map. The threshold lives in significance and is re-applied
 * whenever the comparison changes.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.tornenex.genee.filter.AbstractFloatFilter;
import org.tornenex.genee.filter.GT;
import org.tornenex.genee.filter.GTE;
import org.tornenex.genee.filter.LT;
import org.tornenex.genee.filter.LTE;

public class DefaultNodeColorScheme implements NodeColorScheme {

    /**
     * The only codes setComparison accepts; any other value throws IllegalArgumentException.
     */
    protected static final int GREATER_THAN = 0, LESS_THAN = 1, GREATER_THAN_OR_EQUAL = 2,
            LESS_THAN_OR_EQUAL = 3;

    private Color color;

    /**
     * Holds the threshold; it is replaced by setComparison and updated by setScore.
     */
    private AbstractFloatFilter filter;

    private Map<String, Float> nodeIdToScore;

    private float significance;

    public DefaultNodeColorScheme() {
        color = Color.BLUE;
        nodeIdToScore = new HashMap<String, Float>();
        significance = 0.05f;
        filter = new LTE();
        filter.setValue(significance);
    }

    public Color getColor(String nodeId) {
        Float nodeScore = nodeIdToScore.get(nodeId);
        // A missing or NaN score gives black without consulting the filter.
        if (nodeScore != null && !Float.isNaN(nodeScore) && filter.apply(nodeScore)) {
            return color;
        }
        else {
            return Color.BLACK;
        }
    }

    public Float getValue(String nodeId) {
        return nodeIdToScore.get(nodeId);
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setComparison(int comparison) {
        if (comparison == GREATER_THAN) {
            filter = new GT();
        }
        else if (comparison == LESS_THAN) {
            filter = new LT();
        }
        else if (comparison == GREATER_THAN_OR_EQUAL) {
            filter = new GTE();
        }
        else if (comparison == LESS_THAN_OR_EQUAL) {
            filter = new LTE();
        }
        else {
            throw new IllegalArgumentException();
        }
        // Re-applying significance keeps the threshold when the comparison type changes.
        filter.setValue(significance);
    }

    public void setScore(float score) {
        // Stored in both places, so a later setComparison keeps this threshold.
        significance = score;
        filter.setValue(score);
    }

    public void update(Map<String, float[]> map, int scoreColumnIndex) {
        nodeIdToScore = createNodeIdToScoreMap(map, scoreColumnIndex);
    }

    public void update(Map<String, Float> map) {
        nodeIdToScore = createNodeIdToScoreMap(map);
    }

    /**
     * Takes each id's array entry at scoreColumnIndex: {"a": [0.3, 0.01]} with index 1 gives a →
     * 0.01. A shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Float> createNodeIdToScoreMap(Map<String, float[]> nodeIdToScores,
                                                            int scoreColumnIndex) {
        Map<String, Float> nodeToScore = new HashMap<String, Float>();
        for (String id : nodeIdToScores.keySet()) {
            nodeToScore.put(id, nodeIdToScores.get(id)[scoreColumnIndex]);
        }
        return nodeToScore;
    }

    /**
     * Copies the entries into a new HashMap, so later changes to the caller's map do not alter the
     * scheme.
     */
    public static Map<String, Float> createNodeIdToScoreMap(Map<String, Float> nodeIdToScores) {
        Map<String, Float> nodeToScore = new HashMap<String, Float>();
        for (String id : nodeIdToScores.keySet()) {
            nodeToScore.put(id, nodeIdToScores.get(id));
        }
        return nodeToScore;
    }

}
