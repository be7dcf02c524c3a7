package org.tornenex.genee.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The values picked out in a legend (e.g. the categories a chart colours by). While nothing is
 * picked every value counts as highlighted; otherwise only the picked ones do.
 */
public class Highlighter {

    private final Set<Object> highlighted = new HashSet<Object>();

    private final EventListenerList listenerList = new EventListenerList();

    /**
     * True while nothing is picked, or when the value is picked.
     */
    public boolean isHighlighted(Object value) {
        return highlighted.isEmpty() || highlighted.contains(value);
    }

    public boolean isHighlightedEmpty() {
        return highlighted.isEmpty();
    }

    /**
     * Picks the value, alone when clearOthers is set or together with those already picked.
     */
    public void addHighlighted(Object value, boolean clearOthers) {
        if (clearOthers) {
            highlighted.clear();
        }
        highlighted.add(value);
        fireStateChanged();
    }

    public void removeHighlighted(Object value) {
        if (highlighted.remove(value)) {
            fireStateChanged();
        }
    }

    /**
     * Unpicks every value; listeners are told only when notify is set.
     */
    public void clearHighlighted(boolean notify) {
        highlighted.clear();
        if (notify) {
            fireStateChanged();
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}
