package org.tornenex.genee.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.tornenex.genee.heatmap.LuceneSearchParser;

/**
 * A view of a table model that shows the rows a filter accepts, in a sort order.
 */
public class FilterableTableModel extends AbstractTableModel {

    private final TableModel actualModel;

    private LuceneSearchParser.IndexedSearchPredicate filter;

    private int[] sortOrder;

    private List<? extends SortKey> sortKeys = new ArrayList<SortKey>();

    private int[] rows = new int[0];

    public FilterableTableModel(TableModel actualModel) {
        this.actualModel = actualModel;
        actualModel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    update();
                    fireTableStructureChanged();
                } else {
                    filter();
                }
            }
        });
        update();
    }

    public TableModel getActualModel() {
        return actualModel;
    }

    /**
     * The number of rows of the actual model.
     */
    public int getOriginalRowCount() {
        return actualModel.getRowCount();
    }

    public void setFilter(LuceneSearchParser.IndexedSearchPredicate filter) {
        this.filter = filter;
        filter();
    }

    /**
     * Applies the filter and sort order again, e.g. after the actual model changed.
     */
    public void filter() {
        fireTableDataChanged();
    }

    /**
     * Takes the rows of the actual model again before telling the listeners, so a caller that
     * changed the actual model's rows (an annotation deleted) is shown the rows left.
     */
    @Override
    public void fireTableDataChanged() {
        update();
        super.fireTableDataChanged();
    }

    /**
     * Orders the rows (actual row indices in order); null for the actual order.
     */
    public void setSortOrder(int[] sortOrder, List<? extends SortKey> sortKeys) {
        this.sortOrder = sortOrder;
        this.sortKeys = sortKeys == null ? new ArrayList<SortKey>() : sortKeys;
        filter();
    }

    public List<? extends SortKey> getSortKeys() {
        return sortKeys;
    }

    private void update() {
        int n = actualModel.getRowCount();
        if (filter != null) {
            filter.setData(actualModel);
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int k = 0; k < n; k++) {
            int row = sortOrder != null && sortOrder.length == n ? sortOrder[k] : k;
            if (filter == null || filter.accept(row)) {
                list.add(row);
            }
        }
        rows = new int[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.get(i);
        }
    }

    /**
     * The row of the actual model shown at the given row.
     */
    public int getActualRow(int row) {
        return rows[row];
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public int getColumnCount() {
        return actualModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return actualModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return actualModel.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return actualModel.getValueAt(rows[row], column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return actualModel.isCellEditable(rows[row], column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        actualModel.setValueAt(value, rows[row], column);
    }
}
