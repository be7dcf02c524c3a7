package org.tornenex.genee.category;

import java.util.EventObject;

/**
 * Tells that a mapping of a {@link VectorVisualMapper} changed.
 */
public class VectorVisualMapperEvent extends EventObject {
    public VectorVisualMapperEvent(Object source) {
        super(source);
    }
}
