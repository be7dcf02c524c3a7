package org.tornenex.genee.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.tornenex.genee.io.util.Formatter;

/**
 * List cell renderer that shows values as the rest of the program formats them; null shows as an
 * empty cell.
 */
public class GENEEDefaultListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, value == null ? " " : Formatter.toString(value), index,
                isSelected, cellHasFocus);
    }
}
