package org.tornenex.genee.heatmap.menu;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornenex.genee.gui.Drawable;

/**
 * Drawables stacked one under the other; null ones are left out.
 */
public class VerticalDrawableArray implements Drawable {

    private final List<Drawable> drawables = new ArrayList<Drawable>();

    public VerticalDrawableArray(Drawable... drawables) {
        this(Arrays.asList(drawables));
    }

    public VerticalDrawableArray(List<? extends Drawable> drawables) {
        for (Drawable d : drawables) {
            if (d != null) {
                this.drawables.add(d);
            }
        }
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        int y = 0;
        for (Drawable d : drawables) {
            Dimension size = d.getDrawableSize();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(0, y);
            d.draw(g2, new Rectangle(0, 0, size.width, size.height));
            g2.dispose();
            y += size.height;
        }
    }

    @Override
    public Dimension getDrawableSize() {
        Dimension total = new Dimension();
        for (Drawable d : drawables) {
            Dimension size = d.getDrawableSize();
            total.width = Math.max(total.width, size.width);
            total.height += size.height;
        }
        return total;
    }
}
