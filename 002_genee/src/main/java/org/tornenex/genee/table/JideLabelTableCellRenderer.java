package org.tornenex.genee.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornenex.genee.io.util.Formatter;

import com.jidesoft.swing.JideLabel;

/**
 * Renders table cells as labels that may be drawn vertically.
 */
public class JideLabelTableCellRenderer extends JideLabel implements TableCellRenderer {

    public JideLabelTableCellRenderer() {
        setOpaque(true);
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setText(value == null ? "" : Formatter.toString(value));
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
