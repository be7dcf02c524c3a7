package org.tornenex.genee.category;

import java.util.EventListener;

/**
 * Hears changes of a {@link VectorVisualMapper}.
 */
public interface VectorVisualMapperListener extends EventListener {
    void mappingChanged(VectorVisualMapperEvent e);
}
