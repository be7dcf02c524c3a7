/*
 * Combines a list of child filters into one row test, joined either by AND or by OR, and counts
 * only children that are non-empty and enabled. One shared listener is registered on each added
 * child, so a change in any child re-fires this filter's own change event. add, remove and
 * setAndFilter also fire that event, and init is forwarded only to the active children.
 */
package org.tornenex.genee.filter;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.heatmap.FilterEvent;
import org.tornenex.genee.heatmap.FilterListener;

public class CombinedFilter extends AbstractFilter {

    /**
     * false means OR semantics, which is also what the no-argument constructor produces.
     */
    private boolean andFilter = false;
    private FilterListener filterListener;

    private List<Filter> filters = new ArrayList<Filter>();

    public CombinedFilter() {
        // The cast passes a null array rather than an array holding one null, so the add loop
        // below is skipped.
        this(false, (Filter[]) null);
    }

    public CombinedFilter(boolean andFilter, Filter... filters) {

        this.andFilter = andFilter;

        // Created before the add loop because add registers this same instance on every child.
        filterListener = new FilterListener() {
            public void filterChanged(FilterEvent e) {
                fireFilterChanged();
            }
        };

        if (filters != null) {
            for (Filter f : filters) {
                add(f);
            }
        }
    }

    @Override
    public boolean accept(int rowIndex) {
        // AND mode: empty or disabled children are skipped, so with no active children every row
        // passes; one active child rejecting the row is enough to reject it.
        if (andFilter) {
            for (Filter f : filters) {
                if (!f.isEmpty() && f.isEnabled() && !f.accept(rowIndex)) {
                    return false;
                }
            }
            return true;
        } else {
            // OR mode: allEmpty stays true when no child is active, so the combined filter then
            // passes every row instead of none.
            boolean allEmpty = true;
            for (Filter f : filters) {
                if (!f.isEmpty() && f.isEnabled()) {
                    allEmpty = false;
                    if (f.accept(rowIndex)) {
                        return true;
                    }
                }
            }
            return allEmpty;
        }
    }

    /**
     * No duplicate check is made; adding the same filter twice stores it twice and registers the
     * listener twice.
     */
    public void add(Filter f) {
        f.addFilterListener(filterListener);
        filters.add(f);
        fireFilterChanged();
    }

    /**
     * Returns the live list, so edits through it skip listener registration and change events;
     * FilterPanel copies it before iterating.
     */
    public List<Filter> getFilters() {
        return filters;
    }

    @Override
    public void init(Object object) {
        for (Filter f : filters) {
            if (!f.isEmpty() && f.isEnabled()) {
                f.init(object);
            }
        }
    }

    public boolean isAndFilter() {
        return andFilter;
    }

    @Override
    public boolean isEmpty() {
        // Counts children whatever their state, so a combined filter holding only disabled
        // children is still non-empty.
        return filters.size() == 0;
    }

    public boolean remove(Filter f) {
        boolean removed = false;
        // A null argument returns false without firing; otherwise the change event fires even when
        // f was not in the list.
        if (f != null) {
            f.removeFilterListener(filterListener);
            removed = filters.remove(f);
            fireFilterChanged();
        }
        return removed;
    }

    public void setAndFilter(boolean andFilter) {
        this.andFilter = andFilter;
        fireFilterChanged();
    }
}
