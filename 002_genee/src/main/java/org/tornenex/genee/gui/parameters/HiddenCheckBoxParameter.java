/*
 * Exposes a check box owned elsewhere as a Boolean input parameter without adding a component of
 * its own, so getJComponent returns null.
 */
package org.tornenex.genee.gui.parameters;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class HiddenCheckBoxParameter implements InputParameter<Boolean> {
    private JCheckBox checkBox;

    public HiddenCheckBoxParameter(JCheckBox checkBox) {
        this.checkBox = checkBox;
    }

    public JCheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public JComponent getJComponent() {
        return null;
    }

    @Override
    public Boolean getParameterValue() {
        return checkBox.isSelected();
    }

    @Override
    public Class<?> getValueClass() {
        return Boolean.class;
    }

    @Override
    public void init(Object value) {
        checkBox.setSelected((Boolean) value);
    }


    @Override
    public void setValueFromString(String s) {
        // Only the exact text "true" selects the box; anything else, including "TRUE", clears it.
        checkBox.setSelected("true".equals(s));
    }
}
