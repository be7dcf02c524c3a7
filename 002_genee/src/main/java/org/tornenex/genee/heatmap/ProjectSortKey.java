package org.tornenex.genee.heatmap;

import org.tornenex.genee.table.SortKey;

/**
 * Gives each row or column (by model index) a value to sort on.
 */
public interface ProjectSortKey extends SortKey {
    SortOrder getSortOrder();

    /**
     * @return the value to sort the row or column with the model index on; may be null
     */
    Comparable<?> getValue(int index);

    /**
     * Prepares the key for the project's current dataset; called before values are read.
     */
    void init(Project project);

    void setSortOrder(SortOrder sortOrder);
}
