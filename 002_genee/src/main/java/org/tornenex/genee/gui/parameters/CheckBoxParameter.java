package org.tornenex.genee.gui.parameters;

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

    @Override
    public void setValueFromString(String s) {
        setSelected("true".equalsIgnoreCase(s.trim()));
    }
}
