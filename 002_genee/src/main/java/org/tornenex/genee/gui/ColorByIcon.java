package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A square swatch of a colour with a grey border, as shown beside a legend entry.
 */
public class ColorByIcon implements Icon {

    private static final int DEFAULT_SIZE = 12;

    private final Color color;

    private final int size;

    public ColorByIcon(Color color) {
        this(color, DEFAULT_SIZE);
    }

    public ColorByIcon(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (color != null) {
            g.setColor(color);
            g.fillRect(x, y, size, size);
        }
        g.setColor(Color.GRAY);
        g.drawRect(x, y, size - 1, size - 1);
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
