package org.tornenex.genee.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A border with rounded corners: a line in one colour over an edge shaded from a top to a bottom
 * colour.
 */
public class RoundedBorder extends AbstractBorder {

    private final Color topColor;

    private final Color bottomColor;

    private final Color lineColor;

    private final int arc;

    private final int padding;

    public RoundedBorder(Color topColor, Color bottomColor, Color lineColor, int arc, int padding) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.lineColor = lineColor;
        this.arc = arc;
        this.padding = padding;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        RoundRectangle2D.Float outer = new RoundRectangle2D.Float(x + 1, y + 1, width - 3, height - 3, arc, arc);
        g2.setPaint(new GradientPaint(x, y, topColor, x, y + height, bottomColor));
        g2.setStroke(new java.awt.BasicStroke(2f));
        g2.draw(outer);
        g2.setStroke(new java.awt.BasicStroke(1f));
        g2.setColor(lineColor);
        g2.draw(outer);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        int inset = 2 + padding + arc / 4;
        return new Insets(inset, inset, inset, inset);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        int inset = 2 + padding + arc / 4;
        insets.set(inset, inset, inset, inset);
        return insets;
    }
}
