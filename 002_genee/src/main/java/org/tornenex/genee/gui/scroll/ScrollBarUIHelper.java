package org.tornenex.genee.gui.scroll;

import java.awt.Graphics;

import javax.swing.JScrollBar;

/**
 * Draws markers (search matches, selection, highlighted nodes) over the track of a scroll bar
 * painted by {@link SearchScrollBarUI}, and handles the scroll bar's mouse events for them.
 */
public interface ScrollBarUIHelper {

    /**
     * Draws the markers in a track of the given size that starts offset pixels into the scroll
     * bar.
     */
    void draw(Graphics g, int width, int height, int offset);

    /**
     * Called when the UI is installed on the scroll bar.
     */
    void install(JScrollBar scrollbar);

    /**
     * Undoes {@link #install(JScrollBar)}.
     */
    void uninstall();
}
