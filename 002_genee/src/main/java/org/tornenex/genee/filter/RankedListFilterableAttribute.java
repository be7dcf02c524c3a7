package org.tornenex.genee.filter;

import org.tornenex.genee.cmap.rankedlist.IdSupplier;

/**
 * An attribute of the items of a ranked list that can be dragged into a filter panel: it makes
 * the filter's user interface and supplies the values the filter tests.
 */
public interface RankedListFilterableAttribute {

    FilterUI createFilterUI();

    IdSupplier getFilterValuesSupplier();
}
