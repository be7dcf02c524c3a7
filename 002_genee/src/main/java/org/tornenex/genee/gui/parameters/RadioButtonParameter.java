package org.tornenex.genee.gui.parameters;

import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.FormBuilder;

/**
 * A choice among radio buttons, one under the other; the value is the text of the chosen one.
 */
public class RadioButtonParameter implements InputParameter<String> {

    private final ButtonGroupHelper group = new ButtonGroupHelper();

    private final JPanel panel;

    private final String[] choices;

    public RadioButtonParameter(String[] choices, int selectedIndex) {
        this.choices = choices;
        FormBuilder builder = new FormBuilder();
        for (int i = 0; i < choices.length; i++) {
            builder.nextRowNoSpace();
            JRadioButton b = group.createRadioButton(choices[i], i == selectedIndex);
            builder.add(b);
        }
        panel = builder.getPanel();
    }

    public ButtonGroupHelper getButtonGroupHelper() {
        return group;
    }

    public int getSelectedIndex() {
        return group.getSelectedIndex();
    }

    @Override
    public JComponent getJComponent() {
        return panel;
    }

    @Override
    public String getParameterValue() {
        int index = getSelectedIndex();
        return index == -1 ? null : choices[index];
    }

    @Override
    public Class<?> getValueClass() {
        return String.class;
    }

    @Override
    public void init(Object value) {
        if (value != null) {
            setValueFromString(value.toString());
        }
    }

    @Override
    public void setValueFromString(String s) {
        for (Enumeration<AbstractButton> e = group.getElements(); e.hasMoreElements();) {
            AbstractButton b = e.nextElement();
            if (b.getText().equals(s)) {
                b.setSelected(true);
            }
        }
    }
}
