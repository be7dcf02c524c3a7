/*
 * Stand-in for JIDE's commercial com.jidesoft.grid.TableScrollPane (not in jide-oss): a plain-Swing
 * scroll pane around a table of the model. When the model is an AbstractMultiTableModel its header
 * columns (column type 1) stay fixed on the left while the other columns scroll.
 */
package com.jidesoft.grid;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TableScrollPane extends JScrollPane {

    private final JTable mainTable;

    public TableScrollPane(TableModel model) {
        mainTable = new JTable(model);
        mainTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setViewportView(mainTable);
        if (model instanceof AbstractMultiTableModel) {
            final AbstractMultiTableModel multi = (AbstractMultiTableModel) model;
            JTable header = new JTable(model) {
                @Override
                public void createDefaultColumnsFromModel() {
                    super.createDefaultColumnsFromModel();
                    for (int i = getColumnModel().getColumnCount() - 1; i >= 0; i--) {
                        TableColumn c = getColumnModel().getColumn(i);
                        if (multi.getColumnType(c.getModelIndex()) != AbstractMultiTableModel.HEADER_COLUMN) {
                            removeColumn(c);
                        }
                    }
                }
            };
            header.createDefaultColumnsFromModel();
            header.setSelectionModel(mainTable.getSelectionModel());
            header.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            header.setPreferredScrollableViewportSize(header.getPreferredSize());
            setRowHeaderView(header);
            setCorner(UPPER_LEFT_CORNER, header.getTableHeader());
            mainTable.setAutoCreateColumnsFromModel(false);
            removeHeaderColumns(multi);
            model.addTableModelListener(e -> {
                if (e.getFirstRow() == javax.swing.event.TableModelEvent.HEADER_ROW) {
                    mainTable.createDefaultColumnsFromModel();
                    removeHeaderColumns(multi);
                    header.createDefaultColumnsFromModel();
                    header.setPreferredScrollableViewportSize(header.getPreferredSize());
                }
            });
        }
    }

    private void removeHeaderColumns(AbstractMultiTableModel multi) {
        for (int i = mainTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
            TableColumn c = mainTable.getColumnModel().getColumn(i);
            if (multi.getColumnType(c.getModelIndex()) == AbstractMultiTableModel.HEADER_COLUMN) {
                mainTable.removeColumn(c);
            }
        }
    }

    /**
     * The table of the scrolling columns.
     */
    public JTable getMainTable() {
        return mainTable;
    }
}
