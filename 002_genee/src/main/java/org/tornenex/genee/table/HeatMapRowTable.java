package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.heatmap.SizesAndPositionsEvent;
import org.tornenex.genee.heatmap.SizesAndPositionsListener;
import org.tornenex.genee.heatmap.SparklineTableCellRenderer;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

/**
 * The row annotations shown as text right of the heat map, one table row per heat map row, with
 * the heights of the heat map rows. Its selection is the project's row selection.
 */
public class HeatMapRowTable extends JTable {

    private static final int MAX_COLUMN_WIDTH = 300;

    private final HeatMapPanel heatMapPanel;

    private final HeatMapRowTableModel model;

    public HeatMapRowTable(final HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
        this.model = new HeatMapRowTableModel();
        setModel(model);
        setSelectionModel(heatMapPanel.getProject().getRowSelectionModel().getViewSelectionModel());
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setRowSelectionAllowed(true);
        setColumnSelectionAllowed(false);
        setBackground(Color.WHITE);
        setDefaultRenderer(Dataset.class, new SparklineTableCellRenderer());
        getTableHeader().setReorderingAllowed(false);
        model.setProject(heatMapPanel.getProject());
        heatMapPanel.getRowSizesAndPositions().addSizesAndPositionsListener(new SizesAndPositionsListener() {
            @Override
            public void sizesAndPositionsChanged(SizesAndPositionsEvent e) {
                updateSizes();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }

            private void showPopup(MouseEvent e) {
                if (e.isPopupTrigger() && heatMapPanel.getRowPopupMenu().getComponentCount() > 0) {
                    heatMapPanel.getRowPopupMenu().show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
        updateSizes();
    }

    public HeatMapRowTableModel getHeatMapRowTableModel() {
        return model;
    }

    @Override
    public void tableChanged(javax.swing.event.TableModelEvent e) {
        super.tableChanged(e);
        if (heatMapPanel != null) {
            updateSizes();
        }
    }

    /**
     * Gives each table row the height of its heat map row (gap included) and each column the width
     * of its widest text.
     */
    public void updateSizes() {
        SizesAndPositions sp = heatMapPanel.getRowSizesAndPositions();
        int rows = getRowCount();
        for (int i = 0; i < rows && i < sp.getLength(); i++) {
            int top = Math.round(sp.getPosition(i));
            int bottom = i + 1 < sp.getLength() ? Math.round(sp.getPosition(i + 1)) : Math.round(sp.getPosition(i) + sp.getSize());
            int height = Math.max(1, bottom - top);
            if (getRowHeight(i) != height) {
                setRowHeight(i, height);
            }
        }
        setFont(getFont().deriveFont(Math.max(1f, Math.min(sp.getSize() - 1f, 16f))));
        FontMetrics fm = getFontMetrics(getFont());
        for (int j = 0; j < getColumnCount(); j++) {
            TableColumn column = getColumnModel().getColumn(j);
            int width = getTableHeader().getFontMetrics(getTableHeader().getFont()).stringWidth(model.getColumnName(j)) + 8;
            if (Dataset.class.equals(model.getColumnClass(j))) {
                width = Math.max(width, 60);
            } else {
                for (int i = 0; i < rows; i++) {
                    Object value = getValueAt(i, j);
                    if (value != null) {
                        width = Math.max(width, fm.stringWidth(value.toString()) + 6);
                    }
                }
            }
            column.setPreferredWidth(Math.min(MAX_COLUMN_WIDTH, width));
            column.setWidth(Math.min(MAX_COLUMN_WIDTH, width));
        }
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = HeatMapPanel.getSize(heatMapPanel.getRowSizesAndPositions());
        return d;
    }

    /**
     * Text takes the colour of its value where the annotation asks for coloured text; search
     * matches are framed.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            Color color = null;
            Vector v = model.getAsVector(column);
            if (v != null && MetadataUtil.getBoolean(v, MetadataUtil.TEXT_COLOR_VISIBLE_KEY)) {
                color = heatMapPanel.getProject().getRowColorModel().getMappedValue(v, v.getValue(row));
            }
            if (!isRowSelected(row)) {
                jc.setForeground(color != null ? color : Color.BLACK);
            }
            jc.setFont(getFont().deriveFont(Font.PLAIN));
            jc.setBorder(heatMapPanel.getQuickRowSearch().isHighlighted(row)
                    ? BorderFactory.createLineBorder(UIUtil.HIGHLIGHT_COLOR, 1) : null);
        }
        return c;
    }
}
