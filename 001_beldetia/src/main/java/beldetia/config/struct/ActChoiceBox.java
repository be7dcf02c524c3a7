/*
 * A combo box that starts disabled and follows the selection state reported by the item events it
 * receives. When the item becomes selected, the box enables itself and restores the choice it
 * remembered. When the item is deselected, it saves the current choice and disables itself.
 * Programmatic selections also select any linked radio button and update the remembered choice.
 */
package beldetia.config.struct;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

public class ActChoiceBox extends JComboBox implements ItemListener {
    private JRadioButton rdoBtn;
    private Object saveSelection;

    public ActChoiceBox(Vector items) {
        super(items);
        super.setEnabled(false);
    }

    public void setRdo(JRadioButton rb) {
        rdoBtn = rb;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            // Calling super skips the override, so enabling the box here never touches the radio
            // button's enabled state.
            super.setEnabled(true);
            if (saveSelection != null) {
                super.setSelectedItem(saveSelection);
            }
        } else {
            // Saved before disabling so the next SELECTED event can restore this choice.
            saveSelection = getSelectedItem();
            super.setEnabled(false);
        }
    }

    public void setSelectedItem(Object anObject) {
        super.setSelectedItem(anObject);

        if (rdoBtn != null) {
            rdoBtn.setSelected(true);
        }

        saveSelection = anObject;
    }

    public void setSelectedIndex(int index) {
        super.setSelectedIndex(index);

        if (rdoBtn != null) {
            rdoBtn.setSelected(true);
        }

        saveSelection = getItemAt(index);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (rdoBtn != null) {
            rdoBtn.setEnabled(enabled);
        }
        if (enabled) {
            // Re-applying the saved choice here lets a re-enabled box show what it held before it
            // was disabled.
            super.setSelectedItem(saveSelection);
        }
    }
}
