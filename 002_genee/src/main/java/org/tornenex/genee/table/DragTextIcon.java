package org.tornenex.genee.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.Icon;

/**
 * The picture of dragged rows or columns: their names, one under the other for rows and side by
 * side for columns, on a light background.
 */
public class DragTextIcon implements Icon {

    private static final int MAX_ITEMS = 10;

    private static final int GAP = 4;

    private final List<String> items;

    private final boolean columns;

    private final Font font = new Font("SansSerif", Font.PLAIN, 11);

    private final FontMetrics metrics;

    public DragTextIcon(List<String> items, boolean columns) {
        this.items = items.size() > MAX_ITEMS ? items.subList(0, MAX_ITEMS) : items;
        this.columns = columns;
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
    }

    public int getIconWidth() {
        int width = 0;
        for (String item : items) {
            int w = metrics.stringWidth(String.valueOf(item)) + GAP;
            width = columns ? width + w : Math.max(width, w);
        }
        return Math.max(1, width);
    }

    public int getIconHeight() {
        return Math.max(1, columns ? metrics.getHeight() : metrics.getHeight() * items.size());
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(new Color(230, 230, 255));
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        g.setColor(Color.BLACK);
        g.setFont(font);
        int px = x;
        int py = y + metrics.getAscent();
        for (String item : items) {
            g.drawString(String.valueOf(item), px + GAP / 2, py);
            if (columns) {
                px += metrics.stringWidth(String.valueOf(item)) + GAP;
            } else {
                py += metrics.getHeight();
            }
        }
    }
}
