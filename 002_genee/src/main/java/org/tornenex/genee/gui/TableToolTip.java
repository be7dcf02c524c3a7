/*
 * Gives a table's tooltip content at a mouse event as map entries.
 */
package org.tornenex.genee.gui;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

public interface TableToolTip {
    public List<Map.Entry> getTableToolTipText(MouseEvent event);
}
