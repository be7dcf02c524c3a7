package org.tornenex.genee.heatmap;

import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

/**
 * A quick search whose text is parsed into a predicate over indexed items; subclasses run the
 * predicate over their items when the filter changes and tell the action listeners.
 */
public abstract class AbstractIndexedQuickSearch extends AbstractQuickFilterPanel {

    protected LuceneSearchParser.IndexedSearchPredicate searchPredicate;

    protected EventListenerList listenerList = new EventListenerList();

    public AbstractIndexedQuickSearch() {
        super();
    }

    public AbstractIndexedQuickSearch(boolean searchResultsRightOfTextField) {
        super(searchResultsRightOfTextField);
    }

    /**
     * Makes the predicate adapter for the items searched.
     */
    protected abstract LuceneSearchParser.SearchPredicateAdapterCreator createSearchPredicateAdapterCreator();

    /**
     * Called after the predicate changed; null means the search is empty.
     */
    protected abstract void notifyFilterChanged();

    @Override
    public void applyFilter(String text) {
        searchPredicate = LuceneSearchParser.parse(createSearchPredicateAdapterCreator(), text == null ? null : text.trim(),
                isCaseSensitive(), isOrQuery(), getSearchMode(), isSearchAllFields() ? null : getDefaultFilterColumnName());
        notifyFilterChanged();
    }

    public LuceneSearchParser.IndexedSearchPredicate getSearchPredicate() {
        return searchPredicate;
    }

    public boolean isEmpty() {
        return searchPredicate == null;
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }
}
