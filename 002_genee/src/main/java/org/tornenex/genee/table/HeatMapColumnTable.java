/*
 * Draws the strip under the heat map: one column per heat map column and one row per column
 * metadata field, plus the curve row when the model has one. Renderers are chosen per row by the
 * model's row class, and prepareRenderer restyles each cell to follow the heat map: font scaled to
 * the column size, bold on the hovered column, text colour from the column colour model, a border
 * for quick-search hits and a background for selected columns. Rows of class URL act as links, the
 * popup trigger opens the heat map's column menu, and zoom key strokes are left unhandled.
 */
package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornenex.genee.chart.MatrixElement;
import org.tornenex.genee.gui.BrowserLauncher;
import org.tornenex.genee.gui.TableToolTip;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.ZoomInAction;
import org.tornenex.genee.gui.ZoomOutAction;
import org.tornenex.genee.heatmap.CurveElementList;
import org.tornenex.genee.heatmap.CurveTableCellRenderer;
import org.tornenex.genee.heatmap.DefaultSizesAndPositions;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ZoomActions;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * This is the table under the Matrix (HeatMap) showing Curves (by default), and
 * any other column oriented metadata that is shown under each column.
 *
 */
public class HeatMapColumnTable extends BasicHeatMapColumnTable implements TableToolTip {

    /**
     * View row where the popup menu was last opened; set only in processMouseEvent.
     */
    private int columnTableClickRow;
    private HeatMapPanel heatMapPanel;
    /**
     * Heat map cell under the mouse, or null; its column is rendered bold.
     */
    private MatrixElement mouseMovedElement;

    public HeatMapColumnTable(HeatMapPanel heatMapPanel) {
        super(new HeatMapColumnTableModel());
        this.heatMapPanel = heatMapPanel;
        // Curve rows report CurveElementList as their row class, so getCellRenderer picks this
        // renderer for them.
        setDefaultRenderer(CurveElementList.class,
                new CurveTableCellRenderer(heatMapPanel, false));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                int rowIndex = convertRowIndexToModel(rowAtPoint(event.getPoint()));
                // Only rows whose class is URL react to clicks; a non-null value is opened in the
                // browser through its toString form.
                if ((rowIndex >= 0) && (rowIndex < getRowCount()) &&
                        URL.class.isAssignableFrom(((HeatMapColumnTableModel) getModel()).getRowClass(rowIndex))) {
                    int columnIndex = convertColumnIndexToModel(columnAtPoint(event.getPoint()));
                    if ((columnIndex >= 0) && (columnIndex < getColumnCount())) {
                        Object value = getValueAt(rowIndex, columnIndex);
                        if (value != null) BrowserLauncher.openURL(value.toString());
                    }
                }
            }

            public void mouseExited(MouseEvent e) {
            }
        });
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
            }

            public void mouseMoved(MouseEvent e) {
                int rowIndex = convertRowIndexToModel(rowAtPoint(e.getPoint()));
                if ((rowIndex >= 0) && (rowIndex < getRowCount()) &&
                        URL.class.isAssignableFrom(((HeatMapColumnTableModel) getModel()).getRowClass(rowIndex))) {
                    int columnIndex = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
                    if ((columnIndex >= 0) && (columnIndex < getColumnCount())) {
                        Object value = getValueAt(rowIndex, columnIndex);
                        if (value != null) {
                            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                            return;
                        }
                    }
                }
                // Reached for any point that is not a non-null URL cell, so the hand cursor is
                // dropped as soon as the mouse leaves a link.
                setCursor(Cursor.getDefaultCursor());
            }
        });
    }

    
    public TableCellRenderer getCellRenderer(int row, int column) {
        HeatMapColumnTableModel model = (HeatMapColumnTableModel) getModel();
        Class<?> c = model.getRowClass(row);
        TableColumn tableColumn = getColumnModel().getColumn(column);
        TableCellRenderer renderer = tableColumn.getCellRenderer();
        // A renderer set on the table column wins; otherwise the default renderer is looked up by
        // the row's class rather than the column's, since each row holds a different metadata
        // kind.
        if (renderer == null) {
            renderer = getDefaultRenderer(c);
        }
        return renderer;
    }

    public int getColumnTableClickRow() {
        return columnTableClickRow;
    }

    public Project getProject() {
        return heatMapPanel.getProject();
    }

    public List<Map.Entry> getTableToolTipText(MouseEvent e) {
        HeatMapColumnTableModel model = (HeatMapColumnTableModel) getModel();
        Dataset dataset = model.getDataset();
        // getIndices turns the mouse x position into the heat map column indices under it; each
        // index adds its tooltip entries, using row -1 and the hovered row's metadata name, which
        // is null for the curve row.
        int[] indices = DefaultSizesAndPositions.getIndices(viewSizesAndPositions, e.getPoint().x);
        List<Map.Entry> entries = new ArrayList<Map.Entry>();
        int rowIndex = rowAtPoint(e.getPoint());
        String metadataName = model.getMetadataRowName(rowIndex);
        for (int index : indices) {
            entries.addAll(DatasetUtil.getToolTipText(dataset, -1, index, null, metadataName));
        }
        return entries;
    }

    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        if (column >= 0 && column < getColumnCount() && renderer != null) {
            Component c = super.prepareRenderer(renderer, row, column);
            // Font size is the column size minus one, capped at 16: a size of 10 gives 9 points, a
            // size of 30 gives 16.
            float fontSize = Math.min(viewSizesAndPositions.getSize() - 1f, 16f);
            int fontStyle = Font.PLAIN;
            if (mouseMovedElement != null) {
                // Bold only when the hovered element has a real row and its model column converts
                // to this view column.
                if ((mouseMovedElement.getRow() != -1) &&
                        (((HeatMapColumnTableModel) getModel()).getProject().convertModelColumnIndexToView(
                                mouseMovedElement.getColumn()) == column)) {
                    fontStyle = Font.BOLD;
                }
            }
            c.setFont(getFont().deriveFont(fontStyle, fontSize));
            int modelRow = convertRowIndexToModel(row);
            Vector vector = ((HeatMapColumnTableModel) getModel()).getAsVector(modelRow);
            Color color = null;
            // Text colour comes from the column colour model only for metadata rows flagged "Text
            // Color Visible"; the curve row has no vector and falls back to black.
            if (vector != null && MetadataUtil.getBoolean(vector, "Text Color Visible")) {
                Object value = vector.getValue(column);
                color = heatMapPanel.getProject().getColumnColorModel().getMappedValue(vector, value);
            }
            if (color == null) {
                color = Color.BLACK;
            }
            JComponent jc = (JComponent) c;
            jc.setForeground(color);
            // The renderer component is reused across cells, so background and border are reset
            // before the highlight and selection styles are applied; the selection colour comes
            // last and replaces the white.
            jc.setBackground(Color.WHITE);
            jc.setBorder(null);
            if (heatMapPanel.getQuickColumnSearch().isHighlighted(column)) {
                jc.setBorder(BorderFactory.createLineBorder(UIUtil.HIGHLIGHT_COLOR, 1));
            }
            if (((HeatMapColumnTableModel) getModel()).getProject().getColumnSelectionModel().isViewIndexSelected(column)) {
                jc.setBackground(UIUtil.SELECTION_COLOR);
            }
            return c;
        } else {
            // Returning null for an out-of-range column or a missing renderer is why
            // sizeTableRowHeight checks for null.
            return null;
        }
    }

    public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // Returning false for the zoom key strokes leaves them unconsumed, so key bindings on
        // enclosing components can still handle them while this table has focus.
        if (ks.equals(ZoomActions.ZOOM_IN_ROWS_KEY_STROKE) ||
                ks.equals(ZoomActions.ZOOM_IN_COLUMNS_KEY_STROKE) ||
                ks.equals(ZoomActions.ZOOM_OUT_ROWS_KEY_STROKE) ||
                ks.equals(ZoomActions.ZOOM_OUT_COLUMNS_KEY_STROKE) ||
                ks.equals(ZoomInAction.ZOOM_IN_KEY_STROKE) ||
                ks.equals(ZoomOutAction.ZOOM_OUT_KEY_STROKE)) {
            return false;
        } else {
            return super.processKeyBinding(ks, e, condition, pressed);
        }
    }

    public void processMouseEvent(MouseEvent e) {
        if (e.isPopupTrigger() && heatMapPanel.getColumnPopupMenu() != null) {
            // The clicked view row is stored before the menu shows so it can be read through
            // getColumnTableClickRow while the menu is open; popup triggers are not passed on to
            // the default handling.
            columnTableClickRow = rowAtPoint(e.getPoint());
            heatMapPanel.getColumnPopupMenu().show(e.getComponent(), e.getX(), e.getY());
        } else {
            super.processMouseEvent(e);
        }
    }

    public void setMouseMovedElement(MatrixElement mouseMovedElement) {
        // Only stores the element; the bold styling shows the next time cells are rendered.
        this.mouseMovedElement = mouseMovedElement;
    }

    /**
     * Sets each row of the table as high as the tallest of its rendered cells (e.g. names drawn
     * vertically).
     */
    public static void sizeTableRowHeight(JTable table) {
        for (int row = 0, rows = table.getRowCount(); row < rows; row++) {
            // Starting at 1 keeps the height positive even for a row with no rendered cells, since
            // JTable rejects row heights below 1.
            int height = 1;
            for (int column = 0, columns = table.getColumnCount(); column < columns; column++) {
                Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                if (c != null) {
                    height = Math.max(height, c.getPreferredSize().height);
                }
            }
            // Setting the height only when it changes avoids needless layout and repaint work.
            if (table.getRowHeight(row) != height) {
                table.setRowHeight(row, height);
            }
        }
    }
}
