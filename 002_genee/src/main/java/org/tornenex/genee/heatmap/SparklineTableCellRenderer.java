package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornenex.genee.matrix.Dataset;

/**
 * Draws the values of a dataset row as a small line chart, for table cells whose value is the
 * dataset and whose row is the dataset row.
 */
public class SparklineTableCellRenderer extends JComponent implements TableCellRenderer {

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
        if (dataset != null && row < dataset.getRowCount() && dataset.getColumnCount() > 0) {
            int n = dataset.getColumnCount();
            float min = Float.POSITIVE_INFINITY;
            float max = Float.NEGATIVE_INFINITY;
            for (int j = 0; j < n; j++) {
                float v = dataset.getValue(row, j);
                if (!Float.isNaN(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            if (min <= max) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Path2D.Float path = new Path2D.Float();
                boolean started = false;
                int h = getHeight() - 2;
                for (int j = 0; j < n; j++) {
                    float v = dataset.getValue(row, j);
                    if (Float.isNaN(v)) {
                        continue;
                    }
                    float x = n == 1 ? getWidth() / 2f : j * (getWidth() - 1f) / (n - 1);
                    float y = 1 + (max == min ? h / 2f : (max - v) / (max - min) * h);
                    if (started) {
                        path.lineTo(x, y);
                    } else {
                        path.moveTo(x, y);
                        started = true;
                    }
                }
                g2.setColor(selected ? Color.WHITE : Color.DARK_GRAY);
                g2.draw(path);
            }
        }
        g2.dispose();
    }
}
