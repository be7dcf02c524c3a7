package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A dashed line border of a color and width.
 */
public class AlchemistDashedBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;

    private final Color color;
    private final int width;

    public AlchemistDashedBorder(Color color, int width) {
        this.color = color;
        this.width = width;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        g2.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[] {3f * width, 3f * width}, 0f));
        g2.drawRect(x + width / 2, y + width / 2, w - width, h - width);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(width, width, width, width);
    }
}
