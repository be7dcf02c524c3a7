package org.tornenex.genee.table;

import org.tornenex.genee.heatmap.SortOrder;

/**
 * A key a table is sorted by: a value per row and a direction.
 */
public interface SortKey {

    SortOrder getSortOrder();

    void setSortOrder(SortOrder sortOrder);

    Comparable<?> getValue(int index);
}
