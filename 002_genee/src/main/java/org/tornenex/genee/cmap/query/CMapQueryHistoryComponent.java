/*
 * Shows a history of user query results in a sortable table with Delete and View buttons. Results
 * are kept in the inner table model's list, which a FilterableTableModel wraps for sorting and
 * filtering, and the JTable shows the wrapper. Each change to the list is followed by filter() on
 * the wrapper, and selected rows are traced back to list indexes through both layers before use.
 */
package org.tornenex.genee.cmap.query;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.tornenex.genee.gui.ListSelectionActionEnabler;
import org.tornenex.genee.gui.MousePopupListener;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.table.FilterableTableModel;
import org.tornenex.genee.table.TableUtil;

public class CMapQueryHistoryComponent {
    private JTable table;
    private HistoryTableModel historyTableModel = new HistoryTableModel();
    private FilterableTableModel filterableTableModel = new FilterableTableModel(historyTableModel);
    private JPanel p;
    private AbstractAction deleteAction;
    private AbstractAction viewAction;
    private JPopupMenu popup;

    public CMapQueryHistoryComponent() {
        table = new JTable(filterableTableModel);
        table.setGridColor(UIUtil.LIGHT_BLUE);
        TableUtil.setSortable(table, filterableTableModel);

        p = new JPanel(new BorderLayout());
        p.add(UIUtil.createNoBorderScrollPane(table));

        deleteAction = new AbstractAction("Delete") {
            public void actionPerformed(ActionEvent e) {
                int[] selection = table.getSelectedRows();
                for (int i = 0; i < selection.length; i++) {
                    // Two steps reach the list index: the table's view row becomes a wrapper row,
                    // and getActualRow turns that into the index in list.
                    selection[i] = filterableTableModel.getActualRow(table.convertRowIndexToModel(selection[i]));
                }
                // Sorting puts the indexes in ascending order, which the reverse removal below
                // needs; after the two mappings the selection order need not match list order.
                Arrays.sort(selection);
                // remove from the highest index down so earlier removals don't shift later rows
                for (int i = selection.length - 1; i >= 0; i--) {
                    historyTableModel.list.remove(selection[i]);
                }
                // Refilters so the wrapper's rows follow the shortened list.
                filterableTableModel.filter();
            }
        };
        viewAction = new AbstractAction("View") {
            public void actionPerformed(ActionEvent e) {
                int[] selection = table.getSelectedRows();
                for (int row : selection) {
                    // Each selected row is resolved to its result the same way as for Delete.
                    UserCMapQueryResult r = historyTableModel.list.get(filterableTableModel.getActualRow(table.convertRowIndexToModel(row)));
                }
            }
        };
        popup = new JPopupMenu();
        table.addMouseListener(new MousePopupListener(popup));
        new ListSelectionActionEnabler(table.getSelectionModel(), deleteAction, viewAction);
        JPanel topPanel = new JPanel();
        topPanel.add(new JButton(deleteAction));
        topPanel.add(new JButton(viewAction));
        p.add(topPanel, BorderLayout.NORTH);
    }

    public Component getComponent() {
        return p;
    }

    /**
     * Appends the result and refilters so that it appears in the table.
     */
    public void add(UserCMapQueryResult result) {
        historyTableModel.add(result);
        filterableTableModel.filter();
    }

    /**
     * Two read-only columns per result: the pair's name and the submission date.
     */
    private static class HistoryTableModel extends AbstractTableModel {
        private List<UserCMapQueryResult> list = new ArrayList<UserCMapQueryResult>();
        private final static String[] COLUMN_NAMES = new String[]{"Name", "Date"};
        /**
         * Indexed like COLUMN_NAMES; declaring Date lets JTable use its date renderer for the
         * second column.
         */
        private final static Class[] COLUMN_CLASSES = new Class[]{String.class, Date.class};


        public int getRowCount() {
            return list.size();
        }

        /**
         * Fires no table event; the outer add calls filter() right after.
         */
        public void add(UserCMapQueryResult result) {
            list.add(result);
        }

        public Class<?> getColumnClass(int j) {
            return COLUMN_CLASSES[j];
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int j) {
            return COLUMN_NAMES[j];
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            UserCMapQueryResult r = list.get(rowIndex);
            if (columnIndex == 0) {
                return r.getQueryName();
            }
            if (columnIndex == 1) {
                return r.getQuerySubmittedDate();
            }
            // Any column past the second gives null.
            return null;
        }


    }
}
