/*
 * A narrow panel beside a ranked-list view that draws a dark bar at the centre of the table rows
 * currently visible in a scroll pane, and lets the user scroll by clicking or dragging that bar. A
 * viewport change listener tracks the first and last visible rows and repaints; it is attached in
 * addNotify and detached in removeNotify. Painting converts those rows to panel pixels through the
 * ranked-list view. Clicks and drags go the other way, from panel pixels to a ranked-list index
 * and then to a scroll value.
 */
package org.tornenex.genee.gui.scroll;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.cmap.rankedlist.RankedListComponent;

public class RankedListVisibleIntervalDrawer extends JPanel {

    /**
     * Visible row range; -1 until the viewport first reports a change, and painting is skipped
     * while first is -1.
     */
    private int first = -1;
    private int last = -1;

    private int barHeight = 4;

    private RankedListComponent rankedListView;
    private JViewport viewport;
    private ChangeListener changeListener;
    private JTable table;
    private JScrollPane sp;

    /**
     * Pixel positions from the last paint; isInsideThumb hit-tests against centerPix.
     */
    private float firstPix;
    private float lastPix;
    private float centerPix;

    private int rowIndex;

    /**
     * -1 while no drag is active; otherwise the y where the press landed on the thumb.
     */
    private int mousePressedY;
    private float mousePressedFirstYPix;
    private boolean dragging;

    public RankedListVisibleIntervalDrawer(JScrollPane sp, RankedListComponent rankedListView, JTable table) {

        this.table = table;
        this.sp = sp;
        this.viewport = sp.getViewport();
        this.rankedListView = rankedListView;

        changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                JViewport viewport = (JViewport) e.getSource();
                Rectangle viewRect = viewport.getViewRect();
                // If the view extends below the last row, rowAtPoint returns -1 for the bottom
                // edge, so last falls back to the final row.
                first = table.rowAtPoint(new Point(0, viewRect.y));
                last = table.rowAtPoint(new Point(0, viewRect.y + viewRect.height - 1));
                if (last == -1) last = table.getRowCount() - 1;
                repaint();
            }
        };

        setBackground(Color.WHITE);

        MouseListener mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Converts the click y to a ranked-list index and multiplies by the row height,
                // which assumes all rows are the same height: index 25 with 16-pixel rows gives a
                // scroll value of 400.
                int position = table.getRowHeight() * rankedListView.pixToRankedListIndex(rowIndex, e.getY());
                sp.getVerticalScrollBar().setValue(position);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A drag can start only on the thumb; the pixel of the first visible row is
                // recorded so the drag moves it by the pointer's distance.
                if (isInsideThumb(e)) {
                    mousePressedY = e.getY();
                    mousePressedFirstYPix = rankedListView.rankedListIndexToPix(rowIndex, first);
                } else {
                    mousePressedY = -1;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                mousePressedY = -1;
            }

            @Override
            public void mouseEntered(MouseEvent e) {}

            @Override
            public void mouseExited(MouseEvent e) {}
        };

        MouseMotionListener mouseMotionListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (mousePressedY != -1) {
                    scrollTo(e);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                if (isInsideThumb(e)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        };

        addMouseListener(mouseListener);
        addMouseMotionListener(mouseMotionListener);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        viewport.addChangeListener(changeListener);
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(10, rankedListView.getPreferredSize().height);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        viewport.removeChangeListener(changeListener);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (first == -1) return;


        Graphics2D g2 = (Graphics2D) g;

        firstPix = rankedListView.rankedListIndexToPix(rowIndex, first);
        lastPix = rankedListView.rankedListIndexToPix(rowIndex, last);
        // The bar is centred between the first and last visible rows; barHeight / 2 is integer
        // division, giving 2 for the default height of 4.
        centerPix = (firstPix + lastPix) / 2.0f;

        Rectangle2D.Float rect = new Rectangle2D.Float(2.0f, centerPix - barHeight / 2,
                getWidth() - 2, barHeight);

        g2.setColor(Color.DARK_GRAY);
        g2.fill(rect);
    }

    private boolean isInsideThumb(MouseEvent e) {
        // A hit is any y within two pixels of the bar's centre, using centerPix from the last
        // paint.
        return Math.abs(e.getY() - centerPix) <= 2.0f;
    }

    private void scrollTo(MouseEvent e) {
        // Moves the first visible row's pixel by the drag distance: pressed at 120 with a
        // first-row pixel of 100 and dragged to 150 gives 130, which is mapped to an index and
        // scroll value as in a click.
        float delta = e.getY() - mousePressedY;
        float ypix = mousePressedFirstYPix + delta;
        int position = table.getRowHeight() * rankedListView.pixToRankedListIndex(rowIndex, ypix);
        sp.getVerticalScrollBar().setValue(position);
    }
}
