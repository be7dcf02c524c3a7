package org.tornenex.genee.gui.parameters;

import java.awt.Component;

/**
 * A name without a visible label, for inputs that carry their own text, such as check boxes.
 */
public class HiddenInputLabel implements InputLabel {

    private final String name;

    public HiddenInputLabel(String name) {
        this.name = name;
    }

    @Override
    public Component getComponent() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }
}
