package org.tornenex.genee.cmap.rankedlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * The filters of a ranked list view and the ids of the instances that pass all enabled filters.
 * The ids may also be set directly.
 */
public class RankedListFilterCollection {

    private final List<RankedListFilter> filters = new ArrayList<RankedListFilter>();

    private Set<Object> instanceIds = Collections.emptySet();

    private final EventListenerList listenerList = new EventListenerList();

    public void addFilter(RankedListFilter filter) {
        if (!filters.contains(filter)) {
            filters.add(filter);
            filter.setRankedListFilterCollection(this);
            update();
        }
    }

    public void removeFilter(RankedListFilter filter) {
        filters.remove(filter);
        update();
    }

    public int getFilterCount() {
        return filters.size();
    }

    /**
     * Recomputes the passing ids: those that every enabled filter lets through, in the order of the
     * first enabled filter. With no enabled filter no instance passes.
     */
    public void update() {
        Set<Object> ids = null;
        for (RankedListFilter filter : filters) {
            if (filter.isEnabled()) {
                if (ids == null) {
                    ids = new LinkedHashSet<Object>(filter.getInstanceIds());
                } else {
                    ids.retainAll(filter.getInstanceIds());
                }
            }
        }
        setInstanceIds(ids != null ? ids : Collections.emptySet());
    }

    public void setInstanceIds(Set<?> ids) {
        this.instanceIds = new LinkedHashSet<Object>(ids);
        RankedListFilterCollectionEvent e = new RankedListFilterCollectionEvent(this);
        for (RankedListFilterCollectionListener l : listenerList.getListeners(RankedListFilterCollectionListener.class)) {
            l.filterChanged(e);
        }
    }

    public Set<Object> getInstanceIds() {
        return Collections.unmodifiableSet(instanceIds);
    }

    public boolean contains(Object id) {
        return instanceIds.contains(id);
    }

    /**
     * The number of instances that pass.
     */
    public int size() {
        return instanceIds.size();
    }

    public void addRankedListFilterListener(RankedListFilterCollectionListener l) {
        listenerList.add(RankedListFilterCollectionListener.class, l);
    }

    public void removeRankedListFilterListener(RankedListFilterCollectionListener l) {
        listenerList.remove(RankedListFilterCollectionListener.class, l);
    }
}
