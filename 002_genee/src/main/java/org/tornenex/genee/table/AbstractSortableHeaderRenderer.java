package org.tornenex.genee.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.heatmap.SortOrder;

/**
 * A table header whose column names sort the rows when clicked: a click sorts by the column
 * (ascending, then descending, then not), Shift adds the column to the current sort and, when
 * grouping is allowed, Alt groups by it. The sort direction is shown by an arrow.
 */
public abstract class AbstractSortableHeaderRenderer extends DefaultTableCellRenderer {

    protected final JTableHeader tableHeader;

    public AbstractSortableHeaderRenderer(final JTableHeader tableHeader, final boolean groupByAllowed) {
        this.tableHeader = tableHeader;
        setHorizontalAlignment(SwingConstants.CENTER);
        setHorizontalTextPosition(SwingConstants.LEFT);
        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int column = tableHeader.columnAtPoint(e.getPoint());
                if (column < 0 || e.isPopupTrigger()) {
                    return;
                }
                String name = tableHeader.getTable().getColumnName(column);
                columnClicked(name, e.isShiftDown(), groupByAllowed && e.isAltDown());
                tableHeader.repaint();
            }
        });
    }

    private void columnClicked(String name, boolean add, boolean groupBy) {
        SortKey key = createSortKey(name);
        if (key == null) {
            return;
        }
        if (groupBy) {
            key.setSortOrder(SortOrder.ASCENDING);
            setGroupBy(new SortKey[]{key});
            return;
        }
        List<SortKey> keys = new ArrayList<SortKey>();
        List<? extends SortKey> current = getSortKeys();
        int index = current == null ? -1 : current.indexOf(key);
        SortOrder order = index == -1 ? SortOrder.ASCENDING : toggle(current.get(index).getSortOrder());
        if (add && current != null) {
            keys.addAll(current);
        }
        key.setSortOrder(order);
        int existing = keys.indexOf(key);
        if (existing != -1) {
            keys.set(existing, key);
        } else {
            keys.add(key);
        }
        keys.removeIf(k -> k.getSortOrder() == SortOrder.UNSORTED);
        if (keys.isEmpty()) {
            clearSorting();
        } else {
            setOrder(keys);
        }
    }

    private static SortOrder toggle(SortOrder order) {
        return order == SortOrder.ASCENDING ? SortOrder.DESCENDING
                : (order == SortOrder.DESCENDING ? SortOrder.UNSORTED : SortOrder.ASCENDING);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, false, false, row, column);
        label.setBorder(javax.swing.UIManager.getBorder("TableHeader.cellBorder"));
        Icon icon = null;
        List<? extends SortKey> keys = getSortKeys();
        if (keys != null && table != null) {
            SortKey key = createSortKey(table.getColumnName(column));
            int index = key == null ? -1 : keys.indexOf(key);
            if (index != -1) {
                SortOrder order = keys.get(index).getSortOrder();
                icon = order == SortOrder.ASCENDING ? IconManager.loadIcon(IconManager.UP_ARROW_SMALL)
                        : (order == SortOrder.DESCENDING ? IconManager.loadIcon(IconManager.DOWN_ARROW_SMALL) : null);
            }
        }
        label.setIcon(icon);
        return label;
    }

    protected abstract void clearSorting();

    protected abstract SortKey createSortKey(String columnName);

    protected abstract List<? extends SortKey> getSortKeys();

    protected abstract void setGroupBy(SortKey[] sortKeys);

    protected abstract void setOrder(List<? extends SortKey> sortKeys);
}
