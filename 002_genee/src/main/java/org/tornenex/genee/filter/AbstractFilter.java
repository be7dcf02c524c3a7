package org.tornenex.genee.filter;

import javax.swing.event.EventListenerList;

import org.tornenex.genee.heatmap.FilterEvent;
import org.tornenex.genee.heatmap.FilterListener;

/**
 * Holds the filter's listeners and enabled flag (on at first).
 */
public abstract class AbstractFilter implements Filter {
    private boolean enabled = true;
    private EventListenerList listenerList = new EventListenerList();

    public void addFilterListener(FilterListener l) {
        listenerList.add(FilterListener.class, l);
    }

    /**
     * Tells the listeners that the filter changed.
     */
    public void fireFilterChanged() {
        FilterEvent e = new FilterEvent(this);
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == FilterListener.class) {
                ((FilterListener) listeners[i + 1]).filterChanged(e);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void removeFilterListener(FilterListener l) {
        listenerList.remove(FilterListener.class, l);
    }

    /**
     * A change of the flag is told to the listeners.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            fireFilterChanged();
        }
    }
}
