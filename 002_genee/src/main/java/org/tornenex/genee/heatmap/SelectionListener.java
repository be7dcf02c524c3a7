package org.tornenex.genee.heatmap;

import java.util.EventListener;

/**
 * Hears changes of a {@link SelectionModel}.
 */
public interface SelectionListener extends EventListener {
    void valueChanged(SelectionEvent e);
}
