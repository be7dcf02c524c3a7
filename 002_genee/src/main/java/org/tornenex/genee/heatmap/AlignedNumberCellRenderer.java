package org.tornenex.genee.heatmap;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.table.HeatMapRowTableModel;

/**
 * Cell renderer for aligned numbers where the decimal points align.
 */
public class AlignedNumberCellRenderer extends DefaultTableCellRenderer {

    /**
     * This buffer is shared by every call, so pad is not reentrant.
     */
    private StringBuilder sb = new StringBuilder();

    public AlignedNumberCellRenderer() {
        setHorizontalTextPosition(SwingConstants.LEFT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Every cell value must be a VectorDataWrapper; anything else throws ClassCastException.
        HeatMapRowTableModel.VectorDataWrapper wrapper = (HeatMapRowTableModel.VectorDataWrapper) value;
        value = wrapper.object;
        Integer maxIntegerDigits = (Integer) wrapper.vector.getProperty("maxIntegerDigits");
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setHorizontalTextPosition(SwingConstants.LEFT);
        setText(value == null ? "" : pad(Formatter.toString(value), maxIntegerDigits == null ? -1 : maxIntegerDigits));
        return this;
    }

    /**
     * Pad with white space so that decimal points align.
     *
     * @param s                 string representation of a number
     * @param maxIntegerDigits maximum number of integer digits
     * @return the padded string
     */
    private String pad(String s, int maxIntegerDigits) {
        // -1 means the vector has no "maxIntegerDigits" property, and the text is left unpadded.
        if (maxIntegerDigits == -1) {
            return s;
        } else {
            int index = s.indexOf('.');
            if (index == -1) {
                // With no decimal point, the whole string counts as integer digits.
                index = s.length();
            }
            sb.setLength(0);
            // One more space than the missing integer digits. For example, with maxIntegerDigits 3
            // and "12.5" (point at index 2) this gives 2 spaces, "  12.5". If size is zero or
            // negative, nothing is added.
            int size = maxIntegerDigits - index + 1;
            for (int i = 0; i < size; i++) {
                sb.append(" ");
            }
            sb.append(s);
            return sb.toString();
        }
    }

}
