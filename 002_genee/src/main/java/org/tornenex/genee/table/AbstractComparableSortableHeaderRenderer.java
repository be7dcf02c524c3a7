package org.tornenex.genee.table;

import java.util.List;

import javax.swing.table.JTableHeader;

/**
 * A sortable header that sorts by rows of comparable values, one value per sort key.
 */
public abstract class AbstractComparableSortableHeaderRenderer extends AbstractSortableHeaderRenderer {

    public AbstractComparableSortableHeaderRenderer(JTableHeader tableHeader, boolean groupByAllowed) {
        super(tableHeader, groupByAllowed);
    }

    /**
     * The values of each row for the keys: [row][key].
     */
    protected abstract Comparable<?>[][] createComparableArray(List<? extends SortKey> sortKeys);
}
