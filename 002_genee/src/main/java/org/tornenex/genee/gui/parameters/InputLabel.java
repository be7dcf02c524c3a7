package org.tornenex.genee.gui.parameters;

import java.awt.Component;

/**
 * The label of an input: the name its value is stored under and the component shown for it (may
 * be null).
 */
public interface InputLabel {

    Component getComponent();

    String getName();
}
