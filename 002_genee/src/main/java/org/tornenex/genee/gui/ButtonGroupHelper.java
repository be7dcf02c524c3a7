package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButton;

/**
 * A button group that makes its buttons and tells its listeners when any of them is pressed.
 */
public class ButtonGroupHelper extends ButtonGroup {

    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    private final ActionListener forwarder = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            for (ActionListener l : new ArrayList<ActionListener>(listeners)) {
                l.actionPerformed(e);
            }
        }
    };

    @Override
    public void add(AbstractButton b) {
        super.add(b);
        b.addActionListener(forwarder);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public JRadioButton createRadioButton(String text) {
        return createRadioButton(text, false);
    }

    public JRadioButton createRadioButton(String text, boolean selected) {
        JRadioButton b = new JRadioButton(text, selected);
        add(b);
        return b;
    }

    public JCheckBoxMenuItem createCheckBoxMenuItem(String text, boolean selected) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
        add(item);
        return item;
    }

    /**
     * The index of the selected button in the order they were added, or -1.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }
}
