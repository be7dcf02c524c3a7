package org.tornenex.genee.filter;

import java.util.Set;

/**
 * Gathers the indices a filter accepts and turns them into the results the filter's owner uses.
 */
public interface FilterResultsCollector {

    void clear();

    void add(int index);

    Set<Object> getResults();
}
