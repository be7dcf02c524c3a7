package org.tornenex.genee.filter;

import org.tornenex.genee.heatmap.FilterListener;

/**
 * Decides which rows pass. init is given the data before accept is asked; an empty or disabled
 * filter is not applied.
 */
public interface Filter {
    boolean accept(int index);

    void addFilterListener(FilterListener l);

    void init(Object object);

    boolean isEmpty();

    boolean isEnabled();

    void removeFilterListener(FilterListener l);

    void setEnabled(boolean enabled);
}
