package org.tornenex.genee.cmap.rankedlist;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One filter of a {@link RankedListFilterCollection}: the ids of the instances it lets through.
 * A disabled filter is left out of the collection's result.
 */
public class RankedListFilter {

    private final String name;

    private Set<Object> instanceIds = Collections.emptySet();

    private boolean enabled = true;

    private RankedListFilterCollection rankedListFilterCollection;

    public RankedListFilter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins the collection.
     */
    public void setRankedListFilterCollection(RankedListFilterCollection rankedListFilterCollection) {
        this.rankedListFilterCollection = rankedListFilterCollection;
        rankedListFilterCollection.addFilter(this);
    }

    public Set<Object> getInstanceIds() {
        return instanceIds;
    }

    /**
     * Sets the ids that pass and updates the collection.
     */
    public void setInstanceIds(Set<?> ids) {
        this.instanceIds = new LinkedHashSet<Object>(ids);
        if (rankedListFilterCollection != null) {
            rankedListFilterCollection.update();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
