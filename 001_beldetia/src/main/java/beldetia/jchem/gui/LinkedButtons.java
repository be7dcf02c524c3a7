package beldetia.jchem.gui;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

/**
 * Buttons that do the same (e.g. "Next Page" above and below a table): they
 * are enabled together and share their action listeners.
 */
public class LinkedButtons {

    private final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();
    private boolean enabled = true;

    /** Adds a button; it gets the listeners and state of the group. */
    public void add(AbstractButton button) {
        buttons.add(button);
        button.setEnabled(enabled);
        for (ActionListener l : listeners) {
            button.addActionListener(l);
        }
    }

    /** Adds a listener to every button of the group. */
    public void addActionListener(ActionListener l) {
        listeners.add(l);
        for (AbstractButton b : buttons) {
            b.addActionListener(l);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (AbstractButton b : buttons) {
            b.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
