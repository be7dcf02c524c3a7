package org.tornenex.genee.heatmap;

import javax.swing.event.EventListenerList;

/**
 * Keeps the listeners of a SizesAndPositions.
 */
public abstract class AbstractSizesAndPositions implements SizesAndPositions {

    private final EventListenerList listenerList = new EventListenerList();

    protected AbstractSizesAndPositions() {
    }

    @Override
    public void addSizesAndPositionsListener(SizesAndPositionsListener l) {
        listenerList.add(SizesAndPositionsListener.class, l);
    }

    @Override
    public void removeSizesAndPositionsListener(SizesAndPositionsListener l) {
        listenerList.remove(SizesAndPositionsListener.class, l);
    }

    /**
     * Tells the listeners of a change of the given type (see SizesAndPositionsEvent).
     */
    @Override
    public void notifyListeners(int type) {
        SizesAndPositionsEvent e = new SizesAndPositionsEvent(this, type);
        for (SizesAndPositionsListener l : listenerList.getListeners(SizesAndPositionsListener.class)) {
            l.sizesAndPositionsChanged(e);
        }
    }
}
