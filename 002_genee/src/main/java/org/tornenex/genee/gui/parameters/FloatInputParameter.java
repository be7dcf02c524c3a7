package org.tornenex.genee.gui.parameters;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field holding a number.
 */
public class FloatInputParameter extends JTextField implements InputParameter<Float> {

    public FloatInputParameter(float value) {
        super(String.valueOf(value), 8);
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public Float getParameterValue() {
        String text = getText().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return Float.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ValidationException(text + " is not a number.");
        }
    }

    @Override
    public Class<?> getValueClass() {
        return Float.class;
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
