package org.tornenex.genee.gui;

import java.util.EventListener;

/**
 * Told when a Splittable has recomputed its gaps.
 */
public interface SplitListener extends EventListener {

    void splitChanged(SplitEvent e);
}
