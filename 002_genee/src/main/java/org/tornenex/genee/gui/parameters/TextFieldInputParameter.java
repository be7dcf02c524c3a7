package org.tornenex.genee.gui.parameters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field; its value is the trimmed text, or null when empty. A field that depends on a check
 * box is enabled, and has a value, only while the box is checked.
 */
public class TextFieldInputParameter extends JTextField implements InputParameter<String> {

    private JCheckBox dependsOn;

    public TextFieldInputParameter() {
        this("");
    }

    public TextFieldInputParameter(int columns) {
        super(columns);
    }

    public TextFieldInputParameter(String text) {
        super(text, 10);
    }

    public TextFieldInputParameter setDependsOn(final JCheckBox checkBox) {
        this.dependsOn = checkBox;
        setEnabled(checkBox.isSelected());
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setEnabled(checkBox.isSelected());
            }
        });
        return this;
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    /**
     * The text, or null when empty or switched off.
     */
    protected String getTextValue() {
        if (dependsOn != null && !dependsOn.isSelected()) {
            return null;
        }
        String text = getText().trim();
        return text.length() == 0 ? null : text;
    }

    @Override
    public String getParameterValue() {
        return getTextValue();
    }

    @Override
    public Class<?> getValueClass() {
        return String.class;
    }

    @Override
    public void init(Object value) {
        setText(value == null ? "" : value.toString());
    }

    @Override
    public void setValueFromString(String s) {
        setText(s);
        if (dependsOn != null) {
            dependsOn.setSelected(s != null && s.trim().length() > 0);
            setEnabled(dependsOn.isSelected());
        }
    }
}
