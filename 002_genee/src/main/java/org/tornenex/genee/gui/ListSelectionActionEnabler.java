/*
 * Keeps the given actions enabled exactly while the list selection model has a selection,
 * re-evaluating on every selection event.
 */
package org.tornenex.genee.gui;

import javax.swing.Action;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListSelectionActionEnabler {
    private ListSelectionModel model;
    private Action[] actions;

    public ListSelectionActionEnabler(ListSelectionModel model, Action... actions) {
        this.model = model;
        this.actions = actions;
        model.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                update();
            }
        });
        // Applies the current selection state at once, since no event fires for a selection that
        // already exists.
        update();
    }

    private void update() {
        boolean enabled = !model.isSelectionEmpty();
        for (Action a : actions) {
            a.setEnabled(enabled);
        }
    }
}
