package org.tornenex.genee.heatmap;

import java.awt.Color;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows links underlined in blue.
 */
public class URLTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    protected void setValue(Object value) {
        setForeground(Color.BLUE);
        setText(value == null ? "" : "<html><u>" + value + "</u></html>");
    }
}
