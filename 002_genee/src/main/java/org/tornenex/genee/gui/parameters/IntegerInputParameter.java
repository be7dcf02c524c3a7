package org.tornenex.genee.gui.parameters;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field holding a whole number.
 */
public class IntegerInputParameter extends JTextField implements InputParameter<Integer> {

    public IntegerInputParameter(int value) {
        super(String.valueOf(value), 8);
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public Integer getParameterValue() {
        String text = getText().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ValidationException(text + " is not a whole number.");
        }
    }

    @Override
    public Class<?> getValueClass() {
        return Integer.class;
    }

    @Override
    public void init(Object value) {
        if (value != null) {
            setText(value.toString());
        }
    }

    @Override
    public void setValueFromString(String s) {
        setText(s);
    }
}
