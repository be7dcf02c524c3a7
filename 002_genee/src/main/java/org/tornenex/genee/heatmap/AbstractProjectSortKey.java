package org.tornenex.genee.heatmap;

import org.tornenex.genee.matrix.Dataset;

/**
 * Holds the sort order, and on init the project's original dataset.
 */
public abstract class AbstractProjectSortKey implements ProjectSortKey {
    protected Dataset dataset;
    private SortOrder sortOrder;

    public AbstractProjectSortKey(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void init(Project project) {
        this.dataset = project.getOriginalDataset();
    }

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }
}
