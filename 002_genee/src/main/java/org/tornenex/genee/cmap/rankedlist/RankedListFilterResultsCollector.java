package org.tornenex.genee.cmap.rankedlist;

import java.util.LinkedHashSet;
import java.util.Set;

import org.tornenex.genee.filter.FilterResultsCollector;
import org.tornenex.genee.matrix.rankedlist.RankedList;

/**
 * Collects the ranked-list positions a filter accepts as the ids of the instances there.
 */
public class RankedListFilterResultsCollector implements FilterResultsCollector {

    private final RankedList rankedList;

    private final Set<Object> results = new LinkedHashSet<Object>();

    public RankedListFilterResultsCollector(RankedList rankedList) {
        this.rankedList = rankedList;
    }

    public void clear() {
        results.clear();
    }

    public void add(int index) {
        results.add(rankedList.getId(index));
    }

    public Set<Object> getResults() {
        return new LinkedHashSet<Object>(results);
    }
}
