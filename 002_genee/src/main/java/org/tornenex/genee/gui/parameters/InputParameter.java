package org.tornenex.genee.gui.parameters;

import javax.swing.JComponent;

/**
 * An input of a parameter form: its component, its current value, and ways to set it.
 *
 * @param <T> the type of the value
 */
public interface InputParameter<T> {

    /**
     * The component to lay out, or null when the input is shown elsewhere.
     */
    JComponent getJComponent();

    /**
     * The current value, or null when there is none; throws ValidationException when the input
     * does not hold a valid value.
     */
    T getParameterValue();

    Class<?> getValueClass();

    /**
     * Sets up the input from a value, e.g. the project whose fields it offers.
     */
    void init(Object value);

    void setValueFromString(String s);
}
