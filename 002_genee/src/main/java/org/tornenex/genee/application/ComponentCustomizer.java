package org.tornenex.genee.application;

import java.awt.Component;

/**
 * Adjusts the component of a result node once it has been created, e.g. to set sizes or gaps of
 * a heat map.
 */
public interface ComponentCustomizer {

    void customize(Component c);

    /**
     * Whether results made from the customized node are customized the same way.
     */
    boolean inherits();
}
