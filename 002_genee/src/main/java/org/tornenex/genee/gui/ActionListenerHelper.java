package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

/**
 * Keeps action listeners in an event listener list and tells them of events.
 */
public class ActionListenerHelper {

    public void addActionListener(EventListenerList listenerList, ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(EventListenerList listenerList, ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public static void fireActionPerformed(EventListenerList listenerList, ActionEvent e) {
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    /**
     * Tells the listeners of the event as coming from the given source.
     */
    public static void fireActionPerformed(EventListenerList listenerList, Object source, ActionEvent e) {
        fireActionPerformed(listenerList, new ActionEvent(source, e.getID(), e.getActionCommand(), e.getWhen(),
                e.getModifiers()));
    }
}
