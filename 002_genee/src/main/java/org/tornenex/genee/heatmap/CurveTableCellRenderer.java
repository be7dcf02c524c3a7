package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornenex.genee.matrix.Dataset;

/**
 * Draws, in a table cell, all curves of a heat map column (or row) on top of each other, with the
 * heat map's curve painter when it has one.
 */
public class CurveTableCellRenderer extends JComponent implements TableCellRenderer {

    private final HeatMapPanel heatMapPanel;

    private final boolean row;

    private int index;

    private Color background = Color.WHITE;

    public CurveTableCellRenderer(HeatMapPanel heatMapPanel, boolean row) {
        this.heatMapPanel = heatMapPanel;
        this.row = row;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int r, int column) {
        index = row ? r : column;
        background = isSelected ? table.getSelectionBackground() : table.getBackground();
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(background);
        g2.fillRect(0, 0, getWidth(), getHeight());
        ElementPainter painter = heatMapPanel.getElementPainter();
        CurveElementPainter curvePainter = (CurveElementPainter) (painter instanceof CurveElementPainter ? painter.copy()
                : new CurveElementPainter());
        curvePainter.setBackgroundColor(new Color(0, 0, 0, 0));
        Dataset dataset = heatMapPanel.getProject().getSortedFilteredDataset();
        int n = row ? dataset.getColumnCount() : dataset.getRowCount();
        for (int k = 0; k < n; k++) {
            curvePainter.draw(g2, dataset, row ? index : k, row ? k : index, 0, 0, getWidth(), getHeight());
        }
        g2.dispose();
    }
}
