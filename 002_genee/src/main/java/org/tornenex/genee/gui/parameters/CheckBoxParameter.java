package org.tornenex.genee.gui.parameters;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box whose value is whether it is checked.
 */
public class CheckBoxParameter extends JCheckBox implements InputParameter<Boolean> {

    public CheckBoxParameter() {
        this(null, false);
    }

    public CheckBoxParameter(String text) {
        this(text, false);
    }

    public CheckBoxParameter(String text, boolean selected) {
        super(text, selected);
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public Boolean getParameterValue() {
        return isSelected();
    }

    @Override
    public Class<?> getValueClass() {
        return Boolean.class;
    }

    @Override
    public void init(Object value) {
        if (value instanceof Boolean) {
            setSelected((Boolean) value);
        }
    }

    /**
     * Checks or unchecks the box as a click would, so that what depends on it (e.g. the options a
     * box enables) follows.
     */
    @Override
    public void setValueFromString(String s) {
        boolean selected = "true".equalsIgnoreCase(s.trim());
        if (selected != isSelected()) {
            setSelected(selected);
            fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
        }
    }
}
