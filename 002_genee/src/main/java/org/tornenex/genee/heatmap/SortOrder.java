package org.tornenex.genee.heatmap;

/**
 * The direction of a sort key. CUSTOM keys are sorted by their values ascending; UNSORTED keys do
 * not sort.
 */
public enum SortOrder {
    UNSORTED, ASCENDING, DESCENDING, CUSTOM
}
