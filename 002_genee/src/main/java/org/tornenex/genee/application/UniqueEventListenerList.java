package org.tornenex.genee.application;

import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * An event listener list that holds each listener at most once per type, so that adding a listener
 * twice does not make it hear each event twice.
 */
public class UniqueEventListenerList extends EventListenerList {

    @Override
    public synchronized <T extends EventListener> void add(Class<T> t, T l) {
        Object[] listeners = getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == t && listeners[i + 1] == l) {
                return;
            }
        }
        super.add(t, l);
    }
}
