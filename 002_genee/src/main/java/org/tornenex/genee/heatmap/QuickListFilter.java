package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;

import javax.swing.ListSelectionModel;

import org.tornenex.genee.gui.ActionListenerHelper;
import org.tornenex.genee.gui.FilterableListModel;

/**
 * A search field that filters the items of a list model by their text; the selection of the list
 * is cleared when the filter changes.
 */
public abstract class QuickListFilter extends AbstractIndexedQuickSearch {

    private final ListSelectionModel selectionModel;

    private final FilterableListModel listModel;

    public QuickListFilter(ListSelectionModel selectionModel, FilterableListModel listModel) {
        super(false);
        this.selectionModel = selectionModel;
        this.listModel = listModel;
    }

    @Override
    protected LuceneSearchParser.SearchPredicateAdapterCreator createSearchPredicateAdapterCreator() {
        return new LuceneSearchParser.SearchPredicateAdapterCreator() {
            @Override
            public LuceneSearchParser.IndexedSearchPredicate create(final LuceneSearchParser.InternalSearchPredicate p) {
                return new LuceneSearchParser.IndexedSearchPredicate() {
                    @Override
                    public boolean accept(int index) {
                        return p.accept(listModel.getActualModel().get(index));
                    }

                    @Override
                    public void setData(Object data) {
                    }
                };
            }
        };
    }

    @Override
    protected void notifyFilterChanged() {
        listModel.setFilter(searchPredicate);
        selectionModel.clearSelection();
        if (searchPredicate == null) {
            clearLabelText();
        } else {
            setLabelText(listModel.getSize(), listModel.getActualModel().size());
        }
        ActionListenerHelper.fireActionPerformed(listenerList, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @Override
    protected Collection<String> getAvailableFieldNames() {
        return Collections.emptyList();
    }
}
