package org.tornenex.genee.heatmap;

import gnu.trove.list.array.TIntArrayList;

/**
 * Searches the rows of a project.
 */
public class QuickRowSearch extends AbstractProjectQuickSearch {

    public QuickRowSearch(Project project) {
        super(project, true);
    }

    /**
     * The indices from 0 to size - 1 that the predicate accepts.
     */
    public static int[] getMatches(LuceneSearchParser.IndexedSearchPredicate predicate, int size) {
        TIntArrayList matches = new TIntArrayList();
        for (int i = 0; i < size; i++) {
            if (predicate.accept(i)) {
                matches.add(i);
            }
        }
        return matches.toArray();
    }
}
