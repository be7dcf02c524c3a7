package org.tornenex.genee.cmap.rankedlist;

import org.tornenex.genee.filter.FilterDialog;
import org.tornenex.genee.filter.RankedListFilterableAttribute;
import org.tornenex.genee.gui.grid.DragDropButton;
import org.tornenex.genee.matrix.Vector;

/**
 * The data of a filter button in a {@link RankedListFilterDropPanel}: the attribute filtered on,
 * its dialog, its filter in the collection and the button's menu items. Its text is the
 * attribute's.
 */
public class RankedListFilterData {

    private final RankedListFilterableAttribute filterableAttribute;

    private final FilterDialog filterDialog;

    private final RankedListFilter rankedListFilter;

    private final DragDropButton.PopupMenuCustomizer popupMenuCustomizer;

    public RankedListFilterData(RankedListFilterableAttribute filterableAttribute, FilterDialog filterDialog,
            RankedListFilter rankedListFilter, Vector filterValuesSupplier,
            DragDropButton.PopupMenuCustomizer popupMenuCustomizer) {
        this.filterableAttribute = filterableAttribute;
        this.filterDialog = filterDialog;
        this.rankedListFilter = rankedListFilter;
        this.popupMenuCustomizer = popupMenuCustomizer;
    }

    public RankedListFilterableAttribute getFilterableAttribute() {
        return filterableAttribute;
    }

    public FilterDialog getFilterDialog() {
        return filterDialog;
    }

    public RankedListFilter getRankedListFilter() {
        return rankedListFilter;
    }

    public DragDropButton.PopupMenuCustomizer getPopupMenuCustomizer() {
        return popupMenuCustomizer;
    }

    @Override
    public String toString() {
        return filterableAttribute.toString();
    }
}
