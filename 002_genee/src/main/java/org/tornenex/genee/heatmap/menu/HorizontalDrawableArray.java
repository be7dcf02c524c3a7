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
 * Drawables placed side by side; null ones are left out.
 */
public class HorizontalDrawableArray implements Drawable {

    private final List<Drawable> drawables = new ArrayList<Drawable>();

    public HorizontalDrawableArray(Drawable... drawables) {
        this(Arrays.asList(drawables));
    }

    public HorizontalDrawableArray(List<? extends Drawable> drawables) {
        for (Drawable d : drawables) {
            if (d != null) {
                this.drawables.add(d);
            }
        }
    }

    @Override
    public void draw(Graphics g, Rectangle clip) {
        int x = 0;
        for (Drawable d : drawables) {
            Dimension size = d.getDrawableSize();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, 0);
            d.draw(g2, new Rectangle(0, 0, size.width, size.height));
            g2.dispose();
            x += size.width;
        }
    }

    @Override
    public Dimension getDrawableSize() {
        Dimension total = new Dimension();
        for (Drawable d : drawables) {
            Dimension size = d.getDrawableSize();
            total.width += size.width;
            total.height = Math.max(total.height, size.height);
        }
        return total;
    }
}
