package org.tornenex.genee.gui.dnd;

import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.table.DragTextIcon;
import org.tornenex.genee.table.HeatMapColumnTableModel;
import org.tornenex.genee.table.HeatMapDrag;
import org.tornenex.genee.table.HeatMapDragColumns;
import org.tornenex.genee.table.HeatMapDragRows;

/**
 * Contains methods to allow for the reordering, replacing, adding or removing of columns or rows from the
 * JTables using the Drag and Drop paradigm.
 */
public class TableDndUtil {
    /**
     * Enables drag on a JTable and installs a TransferHandler on it to support drag and drop of columns or rows.
     * The installed handler allows for a copy drag source action.
     *
     * @param rows if true, the JTable is a row table, if false , then it is a column table.
     */

    public static void setDragEnabled(JTable jtable, boolean rows) {
        // Drag gestures start only with drag enabled, and the installed handler decides what each
        // drag carries.
        jtable.setDragEnabled(true);
        jtable.setTransferHandler(new TableTransferHandler(rows));
    }


    /**
     * This transfer handler handles copying the selected rows or columns
     */
    private static class TableTransferHandler extends PatchedTransferHandler {


        private boolean rowTable;

        public TableTransferHandler(boolean rows) {
            this.rowTable = rows;
        }

        /**
         * We only support copy operations for now.
         */
        @Override
        public int getSourceActions(JComponent c) {
            // Only COPY is offered, so drop targets can never ask these tables for a move.
            return TransferHandler.COPY;
        }

        /**
         * Get the visual representation for this drag.
         */
        @SuppressWarnings("unchecked")
        @Override
        public Icon getVisualRepresentation(Transferable t) {
            // Every Transferable built here is a HeatMapDrag (rows or columns), which is what
            // makes this cast hold.
            HeatMapDrag tt = (HeatMapDrag) t;
            List<String> items = tt.getItems();

            return new DragTextIcon(items, tt instanceof HeatMapDragColumns);
        }

        /**
         * Here we want to create a Transferable based on which and how things are selected in the table.
         */
        @SuppressWarnings("null")
        @Override
        protected Transferable createTransferable(JComponent c) {

            if (c instanceof JTable) {

                JTable table = (JTable) c;

                // get the labels and the selected indices
                int[] indices = null;

                // If the table allows neither row nor column selection there is nothing to drag,
                // so no transfer starts.
                if (!table.getRowSelectionAllowed() && !table.getColumnSelectionAllowed()) {
                    return null;
                }

                String fieldName;
                if (rowTable) {
                    fieldName = table.getColumnName(table.getSelectedColumn());

                    // A row table that allows only column selection drags every view row, e.g. 4
                    // rows give indices 0, 1, 2, 3.
                    if (!table.getRowSelectionAllowed()) {
                        int rowCount = table.getRowCount();
                        indices = new int[rowCount];
                        for (int counter = 0; counter < rowCount; counter++) {
                            indices[counter] = counter;
                        }
                    } else {
                        indices = table.getSelectedRows();
                    }
                } else {

                    // Column tables must use a HeatMapColumnTableModel; the field name is the
                    // metadata row at the selected view row.
                    fieldName =  ((HeatMapColumnTableModel) table.getModel()).getMetadataRowName(table.getSelectedRow());
                    // A column table that allows only row selection drags every view column.
                    if (!table.getColumnSelectionAllowed()) {
                        int colCount = table.getColumnCount();
                        indices = new int[colCount];
                        for (int counter = 0; counter < colCount; counter++) {
                            indices[counter] = counter;
                        }
                    } else {
                        indices = table.getSelectedColumns();
                    }
                }

                // An empty selection starts no drag.
                if (indices == null || indices.length == 0) {
                    return null;
                }

                // convert the indices to model indices
                int[] modelIndices = new int[indices.length];
                // The drag carries model indices mapped through the project, so it does not depend
                // on the order the view shows.
                Project project = Application.getProject();
                if (rowTable) {
                    for (int i = 0, length = indices.length; i < length; i++) {
                        modelIndices[i] = project.convertViewRowIndexToModel(indices[i]);
                    }
                    return new HeatMapDragRows(project, modelIndices, fieldName);
                } else {
                    for (int i = 0, length = indices.length; i < length; i++) {
                        modelIndices[i] = project.convertViewColumnIndexToModel(indices[i]);
                    }
                    return new HeatMapDragColumns(project, modelIndices, fieldName);
                }
            }
            // Components other than JTable never produce a drag.
            return null;
        }
    }
}
