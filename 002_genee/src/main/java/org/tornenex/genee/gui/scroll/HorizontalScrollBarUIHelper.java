/*
 * Paints thin marker lines in a horizontal scrollbar for the selected columns, the quick filter's
 * highlighted columns and the highlighted column dendrogram nodes, and lets the user navigate to
 * them from the scrollbar. install wires four listeners. Selection and quick-filter events refresh
 * the cached index arrays and node list and repaint, while the mouse listeners map the pointer
 * back to those markers. draw must run before the mouse handlers give useful results, because it
 * stores the scale and offset they read. A click scrolls the enclosing scroll pane to the marker
 * under the pointer, hovering sets tooltip entries and a hand cursor, and uninstall detaches
 * everything from the project current at that time.
 */
package org.tornenex.genee.gui.scroll;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.ScrollBarUI;

import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.gui.GENEEToolTipManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.QuickFilter;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * This class provides custom display of highlighted and selected columns in the scrollbar.
 * Also, it provides scroll-to-index functionality when Mouse click on the scrollbar occurs.
 */
public class HorizontalScrollBarUIHelper implements ScrollBarUIHelper {

    private QuickFilter quickFilter;
    private Project project;
    private ActionListener actionListener;
    private SizesAndPositions sizesAndPositions;
    private MouseListener mouseListener;
    private MouseMotionListener mouseMotionListener;
    private SelectionListener selectionListener;
    /**
     * View indices of the selected columns; null until the first selection or quick-filter event,
     * and while null nothing is drawn for them.
     */
    private int[] selectedColumnIndices;

    /**
     * Indices taken from the quick filter by the quick-filter listener; when resolving a click or
     * hover they are checked before the selected columns.
     */
    protected int[] highlightedColumnIndices;
    private List<Node> highlightedNodes;

    /**
     * Pixels per position unit, plus the offset and inner height, cached by draw so the mouse
     * handlers and the private marker painter use the same mapping as the last paint.
     */
    private float scale;
    private int offset;
    private int height;

    private JScrollBar scrollbar;

    public HorizontalScrollBarUIHelper(QuickFilter quickFilter, SizesAndPositions sizesAndPositions) {
        this.quickFilter = quickFilter;
        this.sizesAndPositions = sizesAndPositions;
    }

    @Override
    public void draw(Graphics g, int width, int height, int offset) {

        // Shrinks the band by two pixels and shifts it down one, leaving a one-pixel margin above
        // and below the markers; the original transform is restored at the end.
        height -= 2;

        Graphics2D g2 = (Graphics2D) g;
        AffineTransform transform = g2.getTransform();
        g2.translate(0, 1);

       // Maps the last column's position onto the full width: with width 200 and a last position
       // of 1000, scale is 0.2, so a column at 500 is drawn at 100 plus offset.
       scale = width / sizesAndPositions.getPosition(sizesAndPositions.getLength() - 1);

        this.offset = offset;
        this.height = height;

        // Selection is painted first, so highlight markers at the same spot are drawn over it.
        if (selectedColumnIndices != null) {
            draw(g2, UIUtil.SELECTION_COLOR, selectedColumnIndices);
        }

        if (highlightedColumnIndices != null) {
            draw(g2, UIUtil.HIGHLIGHT_COLOR, highlightedColumnIndices);
        }

        // draw highlighted nodes
        drawHighlightedNodes((Graphics2D) g, width, height, offset);

        g2.setTransform(transform);
    }

    /**
     * Returns an index into highlightedColumnIndices for a marker inside the pointer's position
     * range, falling back to selectedColumnIndices; a negative result means neither array has one
     * there.
     */
    private int getIndex(MouseEvent e) {
        
        float pos1 = ScrollMouseHelper.getLowerPositionForHorizontalScroll(e, scale, offset);
        float pos2 = ScrollMouseHelper.getUpperPositionForHorizontalScroll(e, scale, offset);

        int index = ScrollMouseHelper.binarySearch(sizesAndPositions, highlightedColumnIndices, pos1, pos2 - pos1);

        if (index >= 0) {
            return index;
        }

        index = ScrollMouseHelper.binarySearch(sizesAndPositions, selectedColumnIndices, pos1, pos2 - pos1);
        return index;
    }

    @Override
    public void install(JScrollBar scrollbar) {
        UIUtil.registerToolTip(scrollbar);

        // Cached so the quick-filter listener can detach the selection listener from this project
        // before switching to the filter's current one.
        project = quickFilter.getProject();

        this.scrollbar = scrollbar;

        selectionListener = new SelectionListener() {
            @Override
            public void valueChanged(SelectionEvent e) {
                selectedColumnIndices = project.getColumnSelectionModel().getSelectedViewIndices();
                scrollbar.repaint();
            }
        };

        actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The quick filter's project can change, so the selection listener is moved from
                // the old project's column selection model to the new one before the cached state
                // is reloaded.
                project.getColumnSelectionModel().removeSelectionListener(selectionListener);
                project = quickFilter.getProject();
                project.getColumnSelectionModel().addSelectionListener(selectionListener);

                selectedColumnIndices = project.getColumnSelectionModel().getSelectedViewIndices();
                highlightedNodes = project.getHighlightedColumnDendrogramNodes();
                highlightedColumnIndices = quickFilter.getHighlightedIndices();
                scrollbar.repaint();
            }
        };

        mouseListener = new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {

                // The pointer is converted, using the scale and offset from the last draw, into a
                // range of position units from pos1 to pos2, and each marker set is searched
                // within that range.
                float pos1 = ScrollMouseHelper.getLowerPositionForHorizontalScroll(e, scale, offset);
                float pos2 = ScrollMouseHelper.getUpperPositionForHorizontalScroll(e, scale, offset);

                int[] indices;
                int index = ScrollMouseHelper.binarySearch(sizesAndPositions, highlightedColumnIndices, pos1, pos2 - pos1);

                // Lookup order is highlighted columns, then selected columns, then dendrogram
                // nodes; indices records which array the hit belongs to, and null marks a node
                // hit.
                indices = highlightedColumnIndices;

                if (index < 0) {
                    index = ScrollMouseHelper.binarySearch(sizesAndPositions, selectedColumnIndices, pos1, pos2 - pos1);
                    indices = selectedColumnIndices;
                }

                if (index < 0) {
                    index = ScrollMouseHelper.binarySearch(highlightedNodes, pos1, pos2 - pos1);
                    indices = null;
                }

                if (index >= 0) {

                    // Nothing scrolls if UIUtil finds no scroll pane for this scrollbar.
                    JScrollPane sp = UIUtil.getScrollPane(scrollbar);

                    if (sp != null) {

                        int position;

                        if (indices == null) {
                            // For a node, the target is its position moved back by one size unit
                            // from sizesAndPositions.
                            position = (int) (highlightedNodes.get(index).getPosition() - sizesAndPositions.getSize());
                        } else {
                            // For a column, the scroll value is the column's own position, so the
                            // view starts at that column.
                            position = (int) sizesAndPositions.getPosition(indices[index]);
                        }

                        // Clamps so a node near the left edge scrolls to 0 instead of a negative
                        // value.
                        position = Math.max(0, position);

                        sp.getHorizontalScrollBar().setValue(position);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        };

        mouseMotionListener = new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent e) {}

            @Override
            public void mouseMoved(MouseEvent e) {

                float pos1 = ScrollMouseHelper.getLowerPositionForHorizontalScroll(e, scale, offset);
                float pos2 = ScrollMouseHelper.getUpperPositionForHorizontalScroll(e, scale, offset);

                int[] indices = highlightedColumnIndices;

                int index = ScrollMouseHelper.binarySearch(sizesAndPositions, highlightedColumnIndices, pos1, pos2 - pos1);

                if (index < 0) {
                    index = ScrollMouseHelper.binarySearch(sizesAndPositions, selectedColumnIndices, pos1, pos2 - pos1);
                    indices = selectedColumnIndices;
                }

                // On a hit, builds tooltip entries for that column of the sorted filtered dataset
                // and stores them under the tooltip manager's client property key; a miss clears
                // the property and restores the default cursor.
                if (index >= 0) {

                    List<Map.Entry> entries =
                            DatasetUtil.getToolTipText(project.getSortedFilteredDataset(), -1, indices[index], null, null);

                    scrollbar.putClientProperty(GENEEToolTipManager.KEY, entries);
                    scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                } else {

                    scrollbar.putClientProperty(GENEEToolTipManager.KEY, null);
                    scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };

        // The same listener instances are removed again by uninstall.
        scrollbar.addMouseListener(mouseListener);
        scrollbar.addMouseMotionListener(mouseMotionListener);
        quickFilter.addActionListener(actionListener);
        project.getColumnSelectionModel().addSelectionListener(selectionListener);
    }

    /**
     * Not supported by this helper: every call throws UnsupportedOperationException.
     */
    public void setHighlightCategories(boolean highlight) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uninstall() {
        scrollbar.removeMouseListener(mouseListener);
        scrollbar.removeMouseMotionListener(mouseMotionListener);
        quickFilter.removeActionListener(actionListener);
        // Removes the listener from whichever project the quick-filter listener last switched to,
        // since the project field is kept current.
        project.getColumnSelectionModel().removeSelectionListener(selectionListener);
        UIUtil.unregisterToolTip(scrollbar);
    }

    /**
     * Draws one marker per highlighted node at the node's own position rather than at a column
     * position, using the same scale formula as draw; the caller's paint is restored afterwards.
     */
    protected void drawHighlightedNodes(final Graphics2D g2, int width, int height, int offset) {

        if (highlightedNodes != null) {

            float scale = width / sizesAndPositions.getPosition(sizesAndPositions.getLength() - 1);

            final Paint paint = g2.getPaint();
            g2.setPaint(UIUtil.HIGHLIGHT_COLOR);

            Rectangle2D.Float rect = new Rectangle2D.Float();
            // Each marker is 1.8 pixels wide and starts one pixel left of the mapped x, so it sits
            // roughly centred on that position.
            rect.width = 1.8f;
            rect.height = height;

            for (Node node: highlightedNodes) {
                float xpix = node.getPosition();
                xpix *= scale;
                xpix += offset;

                rect.x = xpix-1.0f;
                g2.fill(rect);
            }

            g2.setPaint(paint);
        }
    }

    /**
     * Paints one vertical marker per index at the column's position scaled by the cached scale and
     * offset: with scale 0.2, offset 5 and a position of 300, the marker spans x 64 to 65.8.
     */
    private void draw(Graphics2D g, Color color, int[] indices) {

        final Color oldColor = g.getColor();

        g.setColor(color);

        Rectangle2D.Float rect = new Rectangle2D.Float();
        rect.width = 1.8f;
        rect.height = this.height;

        int columns = indices.length;

        for (int i = 0; i < columns; i++) {

            final int columnIndex = indices[i];

            float xpix = sizesAndPositions.getPosition(columnIndex);
            xpix *= scale;
            xpix += offset;

            rect.x = xpix - 1.0f;
            g.fill(rect);
        }

        g.setColor(oldColor);
    }

    /**
     * Factory that wraps a new helper for the given quick filter and sizes in a SearchScrollBarUI.
     */
    static public ScrollBarUI createScrollBarUI(QuickFilter quickFilter, SizesAndPositions sizesAndPositions) {
        return new SearchScrollBarUI(new HorizontalScrollBarUIHelper(quickFilter, sizesAndPositions));
    }

}
