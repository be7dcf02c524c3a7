/*
 * Marks the rows of a ranked-list table whose ids are in a highlight track with 2-pixel bars in a
 * vertical scrollbar, each drawn in its id's track colour. draw computes the row-to-pixel scale
 * and offset that getIndex later uses to turn a mouse y back into table rows. Clicking such a row
 * scrolls the table to it, and hovering shows the formatted id as a tooltip. The track listener is
 * registered in the constructor and repaints the scrollbar stored by install, and uninstall
 * removes it together with the mouse listeners.
 */
package org.tornenex.genee.gui.scroll;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.plaf.ScrollBarUI;

import org.tornenex.genee.cmap.rankedlist.HighlightTrack;
import org.tornenex.genee.cmap.rankedlist.HighlightTrackEvent;
import org.tornenex.genee.cmap.rankedlist.HighlightTrackListener;
import org.tornenex.genee.io.util.Formatter;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RankedListVerticalScrollBarUIHelper implements ScrollBarUIHelper {

    private JTable table;
    private HighlightTrack highlightTrack;
    private RankedList rankedList;
    private float scale;
    private int offset;
    private HighlightTrackListener highlightTrackListener;

    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;

    private JScrollBar scrollbar;

    public RankedListVerticalScrollBarUIHelper(JTable table, HighlightTrack highlightTrack, RankedList rankedList) {
        this.table = table;
        this.highlightTrack = highlightTrack;

        highlightTrackListener = new HighlightTrackListener() {
            @Override
            public void trackChanged(HighlightTrackEvent e) {
                scrollbar.revalidate();
                scrollbar.repaint();
            }
        };

        highlightTrack.addHighlightTrackListener(highlightTrackListener);

        this.rankedList = rankedList;
    }

    @Override
    public void draw(Graphics g, int width, int height, int offset) {

        Graphics2D g2 = (Graphics2D) g;
        width -= 2;

        AffineTransform transform = g2.getTransform();
        // Narrows the band by two pixels and shifts it right by one, leaving a one-pixel margin on
        // each side.
        g2.translate(1,0);

        // Scale maps table y to scrollbar y using the top of the last row: with 100 rows of 16
        // pixels that top is 1584, so a height of 396 gives 0.25.
        Rectangle rect = table.getCellRect(table.getRowCount() - 1, 0, true);
        scale = (float) height / rect.y;
        this.offset = offset;

        if (!highlightTrack.isEmpty()) {
            draw(g2, width);
        }

        g2.setTransform(transform);
    }

    @Override
    public void install(JScrollBar scrollbar) {

        this.scrollbar = scrollbar;

        mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // getIndex returns only rows whose id is highlighted, so a click can only scroll
                // to a marked row.
                int index = getIndex(e);
                if (index != -1) {
                    if (highlightTrack.contains(rankedList.getId(index))) {
                        Rectangle rect = table.getCellRect(index, 0, true);
                        table.scrollRectToVisible(rect);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {}

            @Override
            public void mouseReleased(MouseEvent e) {}

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        };

        mouseMotionListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {}

            @Override
            public void mouseMoved(MouseEvent e) {
                int index = getIndex(e);
                if (index != -1) {
                    if (highlightTrack.contains(rankedList.getId(index))) {
                        scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        scrollbar.setToolTipText(Formatter.toString(rankedList.getId(index)));
                    } else {
                        scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        scrollbar.setToolTipText(null);
                    }
                } else {
                    scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    scrollbar.setToolTipText(null);
                }

            }
        };

        scrollbar.addMouseListener(mouseListener);
        scrollbar.addMouseMotionListener(mouseMotionListener);

    }

    private int getIndex(MouseEvent e) {

        // Widens the pointer by one pixel up and down, then undoes offset and scale to get table
        // y: with offset 1 and scale 0.25, y 51 gives 196 to 204, which both fall in row 12 for
        // 16-pixel rows.
        int lowy = (int) ((e.getY() - offset - 1) / scale);
        int highy = (int) ((e.getY() - offset + 1) / scale);

        // rowAtPoint gives -1 outside the table; low is clamped to row 0, while a high of -1
        // leaves the loop empty, so -1 is returned.
        int low = Math.max(0, table.rowAtPoint(new Point(0, lowy)));
        int high = table.rowAtPoint(new Point(0, highy));

        for (int i = low; i <= high; i++) {
            if (highlightTrack.contains(rankedList.getId(i))) {
                // Sets the hand cursor as a side effect, so a hit changes the cursor even before
                // the caller acts.
                scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return i;
            }
        }

        return -1;
    }

    /**
     * Swaps the list used for id lookups and repaints; install must have run first, because the
     * scrollbar is used here.
     */
    public void setRankedList(RankedList rl) {
        this.rankedList = rl;
        scrollbar.revalidate();
        scrollbar.repaint();
    }

    @Override
    public void uninstall() {
        scrollbar.removeMouseListener(mouseListener);
        scrollbar.removeMouseMotionListener(mouseMotionListener);
        highlightTrack.removeHighlightTrackListener(highlightTrackListener);
    }

    /**
     * For each track id, finds its row through the ranked list and the table cell rectangle, then
     * fills a bar two pixels tall centred on the scaled row top.
     */
    private void draw(Graphics2D g2, int width) {

        Color oldColor = g2.getColor();

        Rectangle2D.Float rect = new Rectangle2D.Float();
        Collection<Object> ids = highlightTrack.getAllInstanceIds();

        for (Object id : ids) {
            int index = rankedList.getIndex(id);
            float ypix = table.getCellRect(index, 0, true).y;

            g2.setColor(highlightTrack.getColor(id));

            ypix *= scale;
            rect.setRect(0.0f, ypix + offset - 1.0f, width, 2.0f);
            g2.fill(rect);
        }

        g2.setColor(oldColor);
    }

    /**
     * Wraps an existing helper, so the caller can keep a reference to it for setRankedList.
     */
    static public ScrollBarUI createScrollBarUI(RankedListVerticalScrollBarUIHelper helper) {
        return new SearchScrollBarUI(helper);
    }
}
