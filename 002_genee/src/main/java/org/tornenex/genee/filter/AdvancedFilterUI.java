/*
 * Filter UI whose component is a quick-search box over a ranked list's metadata. Each change to
 * the search recomputes the matching indices and fires action listeners. apply then turns the last
 * computed matches into an index filter that accepts only those indices. cancel does nothing, and
 * the filter ignores any vector it is given.
 */
package org.tornenex.genee.filter;

import gnu.trove.set.hash.TIntHashSet;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.tornenex.genee.gui.ActionListenerHelper;
import org.tornenex.genee.gui.DatasetAutocomplete;
import org.tornenex.genee.gui.DelimListDataIntelliHints;
import org.tornenex.genee.heatmap.AbstractIndexedQuickSearch;
import org.tornenex.genee.heatmap.LuceneSearchParser;
import org.tornenex.genee.heatmap.QuickRowSearch;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class AdvancedFilterUI<T> implements FilterUI {

    private String filterName;
    private RankedListQuickSearch rankedListQuickSearch;

    public AdvancedFilterUI(String filterName, RankedList rankedList) {
        this.filterName = filterName;
        rankedListQuickSearch = new RankedListQuickSearch(rankedList);
    }

    /**
     * Null matches mean no non-null search predicate has been evaluated yet; they give an empty
     * set, so the filter accepts no index.
     */
    public IndexedFilter apply() {
        int[] matches = rankedListQuickSearch.matches;
        return new AdvancedIndexedFilter(matches == null ? new TIntHashSet() : new TIntHashSet(matches));
    }

    public void cancel() {
    }

    public String getFilterName() {
        return filterName;
    }

    public Component getUserInterfaceComponent() {
        return rankedListQuickSearch.getComponent();
    }

    /**
     * Holds a fixed index set. accept is a membership test, and setVector is empty because the set
     * alone decides.
     */
    private static class AdvancedIndexedFilter implements IndexedFilter {

        private TIntHashSet set;

        public AdvancedIndexedFilter(TIntHashSet set) {
            this.set = set;
        }

        public boolean accept(int index) {
            return set.contains(index);
        }

        public void setVector(Vector filterValueProvider) {
        }

    }


    private static class RankedListQuickSearch extends AbstractIndexedQuickSearch {

        private RankedList rankedList;

        /**
         * Indices matched by the latest non-null predicate. It stays null until one is evaluated
         * and is left unchanged when the predicate becomes null.
         */
        private int matches[];

        public RankedListQuickSearch(RankedList rankedList) {
            super(false);

            this.rankedList = rankedList;

            // Autocomplete suggestions come from the ranked list's metadata and follow the
            // case-sensitivity setting and the default filter column.
            new DelimListDataIntelliHints(getTextField()) {
                @Override
                public Collection<String> getMatches(String text) {
                    boolean caseSensitive = isCaseSensitive();
                    String filterColumnName = getDefaultFilterColumnName();
                    MetadataModel metadata = rankedList.getMetadata();
                    return DatasetAutocomplete.getMatches(text, metadata, caseSensitive, filterColumnName);
                }
            };
        }

        @Override
        protected String getSavedSearchKey() {
            return "heat.map.rows.saved.search";
        }

        @Override
        protected LuceneSearchParser.SearchPredicateAdapterCreator createSearchPredicateAdapterCreator() {

            return new LuceneSearchParser.SearchPredicateAdapterCreator() {
                // Each parsed predicate is wrapped so it can be evaluated against a ranked list.
                public LuceneSearchParser.IndexedSearchPredicate create(LuceneSearchParser.InternalSearchPredicate internalSearchPredicate) {
                    return new LuceneSearchParser.RankedListSearchPredicateAdapter(internalSearchPredicate);
                }
            };

        }

        @Override
        protected Collection<String> getAvailableFieldNames() {

            // Searchable field names are the metadata names, in metadata order.
            List<String> filterColumnNames = new ArrayList<String>();
            int count = rankedList.getMetadata().getMetadataCount();

            for (int i = 0; i < count; i++) {
                filterColumnNames.add(rankedList.getMetadata().get(i).getName());
            }

            return filterColumnNames;
        }

        @Override
        protected final void notifyFilterChanged() {

            // A null predicate only clears the label. Otherwise the predicate is bound to the
            // ranked list and evaluated over the list's size, and the label shows the match count
            // against that size.
            if (searchPredicate == null) {
                clearLabelText();
            } else {
                searchPredicate.setData(rankedList);
                matches = QuickRowSearch.getMatches(searchPredicate, rankedList.size());
                setLabelText(matches.length, rankedList.size());
            }

            // Listeners are notified in both cases.
            ActionListenerHelper.fireActionPerformed(listenerList, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }

    }

}
