package org.tornenex.genee.heatmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import org.tornenex.genee.matrix.Dataset;

/**
 * Draws the values of one dataset row as a small line chart (a sparkline) filling its size, from
 * the row's minimum at the bottom to its maximum at the top. Missing values are skipped.
 */
public class MiniProfilePlot {

    private int width;

    private int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(Graphics2D g2, Dataset dataset, int row, Color color) {
        if (dataset == null || row < 0 || row >= dataset.getRowCount() || dataset.getColumnCount() == 0) {
            return;
        }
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
        if (min > max) {
            return;
        }
        Path2D.Float path = new Path2D.Float();
        boolean started = false;
        int h = height - 2;
        for (int j = 0; j < n; j++) {
            float v = dataset.getValue(row, j);
            if (Float.isNaN(v)) {
                continue;
            }
            float x = n == 1 ? width / 2f : j * (width - 1f) / (n - 1);
            float y = 1 + (max == min ? h / 2f : (max - v) / (max - min) * h);
            if (started) {
                path.lineTo(x, y);
            } else {
                path.moveTo(x, y);
                started = true;
            }
        }
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        g2.draw(path);
        if (antialiasing != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }
    }
}
