package org.tornenex.genee.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A small drawn "x" for close and delete buttons.
 */
public class XIcon implements Icon {

    private static final int SIZE = 10;

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(c != null && !c.isEnabled() ? Color.LIGHT_GRAY : Color.DARK_GRAY);
        g2.setStroke(new BasicStroke(2));
        g2.drawLine(x + 2, y + 2, x + SIZE - 2, y + SIZE - 2);
        g2.drawLine(x + SIZE - 2, y + 2, x + 2, y + SIZE - 2);
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return SIZE;
    }

    @Override
    public int getIconHeight() {
        return SIZE;
    }
}
