package org.tornenex.genee.category;

import javax.swing.event.EventListenerList;

/**
 * Holds the listeners of a visual mapper.
 */
public abstract class AbstractVectorVisualMapper<T> implements VectorVisualMapper<T> {
    private EventListenerList listenerList = new EventListenerList();

    public void addVectorVisualMapperListener(VectorVisualMapperListener l) {
        listenerList.add(VectorVisualMapperListener.class, l);
    }

    public void removeVectorVisualMapperListener(VectorVisualMapperListener l) {
        listenerList.remove(VectorVisualMapperListener.class, l);
    }

    protected void fireVectorVisualMapperListenerChanged(VectorVisualMapperEvent e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == VectorVisualMapperListener.class) {
                ((VectorVisualMapperListener) listeners[i + 1]).mappingChanged(e);
            }
        }
    }
}
