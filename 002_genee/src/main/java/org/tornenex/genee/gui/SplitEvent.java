package org.tornenex.genee.gui;

import java.util.EventObject;

/**
 * The gaps of a Splittable (the source) were recomputed.
 */
public class SplitEvent extends EventObject {

    public SplitEvent(Splittable source) {
        super(source);
    }
}
