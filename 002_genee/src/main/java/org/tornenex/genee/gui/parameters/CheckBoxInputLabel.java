package org.tornenex.genee.gui.parameters;

import java.awt.Component;

import javax.swing.JCheckBox;

/**
 * A check box as the label, which can switch its input on and off.
 */
public class CheckBoxInputLabel implements InputLabel {

    private final String name;

    private final JCheckBox checkBox;

    public CheckBoxInputLabel(String name) {
        this.name = name;
        this.checkBox = new JCheckBox(name + ":");
    }

    @Override
    public Component getComponent() {
        return checkBox;
    }

    @Override
    public String getName() {
        return name;
    }
}
