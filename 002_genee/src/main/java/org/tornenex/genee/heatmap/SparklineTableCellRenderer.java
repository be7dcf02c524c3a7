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
 * Draws the values of a dataset row as a small line chart, for table cells whose value is the
 * dataset and whose row is the dataset row.
 */
public class SparklineTableCellRenderer extends JComponent implements TableCellRenderer {

    /**
     * The colour of the line when the cell is not selected.
     */
    public static final Color DEFAULT_COLOR = Color.DARK_GRAY;

    private final MiniProfilePlot plot = new MiniProfilePlot();

    private Dataset dataset;

    private int row;

    private boolean selected;

    private Color background = Color.WHITE;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        this.dataset = value instanceof Dataset ? (Dataset) value : null;
        this.row = table.convertRowIndexToModel(row);
        this.selected = isSelected;
        this.background = isSelected ? table.getSelectionBackground() : table.getBackground();
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(background);
        g2.fillRect(0, 0, getWidth(), getHeight());
        plot.setSize(getWidth(), getHeight());
        plot.draw(g2, dataset, row, selected ? Color.WHITE : DEFAULT_COLOR);
        g2.dispose();
    }
}
