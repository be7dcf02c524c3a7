package org.tornenex.genee.gui.parameters;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A text label, "name:".
 */
public class DefaultInputLabel implements InputLabel {

    private final String name;

    private final JLabel label;

    public DefaultInputLabel(String name) {
        this.name = name;
        this.label = new JLabel(name + ":");
    }

    @Override
    public Component getComponent() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setEnabled(boolean enabled) {
        label.setEnabled(enabled);
    }
}
