/*
 * A combo box used as an input parameter: it is filled from a choice array and returns the
 * selected item, or null while disabled. setValueFromString picks an item from text, and init
 * replaces the choices while trying to keep the current pick.
 */
package org.tornenex.genee.gui.parameters;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.tornenex.genee.io.util.Formatter;

/**
 * A combo box with a list of values
 */
public class ComboBoxParameter extends JComboBox implements InputParameter {
    /**
     * Set only by the one-argument constructor, so combo boxes built from a choice list report
     * null here.
     */
    private Class<?> valueClass;

    public ComboBoxParameter(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public ComboBoxParameter(Object[] choices, int selectedIndex) {
        if (choices != null) {
            for (Object choice : choices) {
                addItem(choice);
            }
        }
        // A negative index falls back to the first item when there is one.
        if (selectedIndex >= 0) {
            setSelectedIndex(selectedIndex);
        } else if (getItemCount() > 0) {
            setSelectedIndex(0);
        }
    }

    public ComboBoxParameter(Object[] choices, Object defaultValue) {
        if (choices != null) {
            for (Object choice : choices) {
                addItem(choice);
            }
        }

        if (defaultValue != null) {
            setSelectedItem(defaultValue);
        }
    }

    public JComponent getJComponent() {
        return this;
    }

    public Object getParameterValue() {
        return !isEnabled() ? null : getSelectedItem();
    }

    public Class<?> getValueClass() {
        return valueClass;
    }

    public void init(Object value) {
        // The current pick is saved before the items are removed, so it can be restored if it is
        // still among the new values.
        Object selection = getSelectedItem();
        removeAllItems();
        if (value != null) {
            // The value must be an Object array; a null value leaves the box empty.
            Object[] obj = (Object[]) value;
            for (int i = 0; i < obj.length; i++) {
                addItem(obj[i]);
            }
        }
        if (selection != null) {
            setSelectedItem(selection);
        }
    }

    public void setValueFromString(String s) {
        // first check for equality
        int index = -1;
        for (int i = 0, cc = getItemCount(); i < cc; i++) {
            String itemText = Formatter.toString(getItemAt(i));
            if (s.equals(itemText)) {
                index = i;
                break;
            }
        }

        // If no item matches the text exactly and case-sensitively, the first item whose lowercase
        // text appears inside the lowercased input is chosen: input "Log Ratio Values" selects an
        // item "ratio". If neither pass matches, the selection is left unchanged.
        if (index == -1) {
            // now check substring inclusion
            s = s.toLowerCase();
            for (int i = 0, cc = getItemCount(); i < cc; i++) {
                String itemText = Formatter.toString(getItemAt(i)).toLowerCase();
                if (s.contains(itemText)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                setSelectedIndex(index);
            }
        } else {
            setSelectedIndex(index);
        }
    }
}
