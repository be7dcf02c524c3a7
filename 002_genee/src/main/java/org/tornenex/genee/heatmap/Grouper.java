package org.tornenex.genee.heatmap;

/**
 * Puts gaps between the groups of rows or columns that a project is grouped by.
 */
public interface Grouper {

    /**
     * One gap size per view row or column: spaceSize after the last of each group (but the
     * last), 0 elsewhere.
     */
    float[] group(Project project, float spaceSize);
}
