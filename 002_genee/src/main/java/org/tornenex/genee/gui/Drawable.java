package org.tornenex.genee.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Something that can draw itself whole, at its own size, e.g. into an image.
 */
public interface Drawable {

    /**
     * Draws the part within the clip.
     */
    void draw(Graphics g, Rectangle clip);

    Dimension getDrawableSize();
}
