/*
 * Marks selected rows, quick-filter highlighted rows and highlighted dendrogram nodes as thin bars
 * on a vertical scrollbar, and lets the user hover or click those bars. draw converts row
 * positions from SizesAndPositions into track pixels and stores the scale and offset it used. The
 * mouse handlers reuse those two values to turn a pointer position back into a row position range,
 * so hit testing depends on an earlier paint. install keeps the marker arrays current through a
 * quick-filter action listener and a row selection listener. uninstall removes every listener that
 * install added.
 */
package org.tornenex.genee.gui.scroll;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.ScrollBarUI;

import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.gui.GENEEToolTipManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.parameters.BasicMapEntry;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.QuickFilter;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.heatmap.SizesAndPositions;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * Helper for implementing the vertical scrollbar (not horizontal).
 */
public class VerticalScrollBarUIHelper implements ScrollBarUIHelper {

	/**
	 * Highlighted dendrogram nodes of the current project; refreshed only when the quick filter
	 * fires an action.
	 */
	private List<Node> highlightedNodes;
	/**
	 * View indices of rows highlighted by the quick filter; null until the first filter action.
	 */
	private int[] highlightedRowIndices;
	private MouseListener mouseListener;
	private MouseMotionListener mouseMotionListener;
	/**
	 * Track offset and scale from the last draw call; the mouse handlers read them, and both stay
	 * 0 until the first paint.
	 */
	private int offset;
	private Project project;
	private float scale;
	private JScrollBar scrollbar;
	/**
	 * View indices of selected rows, refreshed by the selection listener and by filter actions.
	 */
	private int[] selectedRowIndices;
	private SelectionListener selectionListener;
	private SizesAndPositions sizesAndPositions;
	private ActionListener actionListener;
	/**
	 * Supplies the current project and the highlighted row indices.
	 */
	private QuickFilter quickRowSearch;

	public VerticalScrollBarUIHelper(final QuickFilter quickFilter, final SizesAndPositions sizesAndPositions) {
		this.quickRowSearch = quickFilter;
		this.sizesAndPositions = sizesAndPositions;
	}
	
	/**
	 * Method for creating the ScrollBarUI.
	 * @param quickFilter the filtering interface.
	 * @param sizesAndPositions the sizes and positions, of the rows.
	 * @return the ScrollBarUI.
	 */
	public static ScrollBarUI createScrollBarUI(final QuickFilter quickFilter, final SizesAndPositions sizesAndPositions) {
		return new SearchScrollBarUI(new VerticalScrollBarUIHelper(quickFilter, sizesAndPositions));
	}
	
	@Override
	public void draw(final Graphics g, final int width, final int height, final int offset) {
		final Graphics2D g2 = (Graphics2D)g;

		// With the one-pixel shift below, the markers leave one pixel free on each side; a
		// 15-pixel-wide track gets 13-pixel markers spanning x=1 to 14.
		final int w2 = width - 2;

		// save the transform
		final AffineTransform transform = g2.getTransform();

		// adjust for vertical border
		g2.translate(1, 0);

		// don't bother with the overall width / height, because they can contain space for other components
		// (i.e., the scrollbar add decrement buttons)
		this.scale = height / this.sizesAndPositions.getPosition(this.sizesAndPositions.getLength() - 1);
		this.offset = offset;
		// Selection is drawn first, then highlighted rows, then nodes, so later markers cover
		// earlier ones where they overlap.
		if (this.selectedRowIndices != null) {
			this.draw(g2, UIUtil.SELECTION_COLOR, this.selectedRowIndices, w2);
		}
		if (this.highlightedRowIndices != null) {
			this.draw(g2, UIUtil.HIGHLIGHT_COLOR, this.highlightedRowIndices, w2);
		}
		this.drawHighlightedNodes((Graphics2D)g, w2);

		// restore the transform
		g2.setTransform(transform);
	}

	/**
	 * Method which supplies the tooltip information.
	 * @param e the MouseEvent.
	 * @return the tooltip text.
	 */
	public List<Map.Entry> getTableToolTipText(final MouseEvent e) {
		// Gives the range of row positions under the pointer, derived from the scale and offset of
		// the last paint.
		final float pos1 = ScrollMouseHelper.getLowerPositionForVerticalScroll(e, this.scale, this.offset);
		final float pos2 = ScrollMouseHelper.getUpperPositionForVerticalScroll(e, this.scale, this.offset);

		int[] indices = this.highlightedRowIndices;
		// Highlighted rows are checked first, then selected rows, then nodes; the first hit
		// decides the tooltip.
		int index = ScrollMouseHelper.binarySearch(this.sizesAndPositions, this.highlightedRowIndices, pos1, pos2 - pos1);
		if (index < 0) {
			index = ScrollMouseHelper.binarySearch(this.sizesAndPositions, this.selectedRowIndices, pos1, pos2 - pos1);
			indices = this.selectedRowIndices;
		}
		if (index < 0) {
			index = ScrollMouseHelper.binarySearch(this.highlightedNodes, pos1, pos2 - pos1);
			if (index >= 0) {
				final List<Map.Entry> entries = new ArrayList<Map.Entry>();
				// A node hit yields a single entry keyed "node" that holds the node's id.
				entries.add(new BasicMapEntry("node", this.highlightedNodes.get(index).getId()));
				return entries;
			}
			return null;
		}
		// Row tooltips come from the sorted, filtered dataset, with column -1 passed.
		return DatasetUtil.getToolTipText(this.project.getSortedFilteredDataset(), indices[index], -1, null, null);
	}
	
	@Override
	public void install(final JScrollBar scrollbar) {
		// Paired with unregisterToolTip in uninstall.
		UIUtil.registerToolTip(scrollbar);

		this.project = this.quickRowSearch.getProject();
		this.scrollbar = scrollbar;

		this.actionListener = new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// Moves the selection listener from the old project to the one the filter now
				// reports, so selection changes keep coming from the current project.
				VerticalScrollBarUIHelper.this.project.getRowSelectionModel().removeSelectionListener(VerticalScrollBarUIHelper.this.selectionListener);
				
				VerticalScrollBarUIHelper.this.project = VerticalScrollBarUIHelper.this.quickRowSearch.getProject();

				VerticalScrollBarUIHelper.this.project.getRowSelectionModel().addSelectionListener(VerticalScrollBarUIHelper.this.selectionListener);

				// Refreshes all three marker sets before repainting.
				VerticalScrollBarUIHelper.this.highlightedRowIndices = VerticalScrollBarUIHelper.this.quickRowSearch.getHighlightedIndices();
				VerticalScrollBarUIHelper.this.highlightedNodes = VerticalScrollBarUIHelper.this.project.getHighlightedRowDendrogramNodes();
				VerticalScrollBarUIHelper.this.selectedRowIndices = VerticalScrollBarUIHelper.this.project.getRowSelectionModel().getSelectedViewIndices();
				
				scrollbar.repaint();
			}
		};
		this.quickRowSearch.addActionListener(this.actionListener);

		this.mouseListener = new MouseListener() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				final float pos1 = ScrollMouseHelper.getLowerPositionForVerticalScroll(e, VerticalScrollBarUIHelper.this.scale, VerticalScrollBarUIHelper.this.offset);
				final float pos2 = ScrollMouseHelper.getUpperPositionForVerticalScroll(e, VerticalScrollBarUIHelper.this.scale, VerticalScrollBarUIHelper.this.offset);
				int index = ScrollMouseHelper.binarySearch(VerticalScrollBarUIHelper.this.sizesAndPositions, VerticalScrollBarUIHelper.this.highlightedRowIndices, pos1, pos2 - pos1);
				int[] indices = VerticalScrollBarUIHelper.this.highlightedRowIndices;
				// Same order as the tooltip: highlighted rows, then selected rows, then nodes.
				if (index < 0) {
					index = ScrollMouseHelper.binarySearch(VerticalScrollBarUIHelper.this.sizesAndPositions, VerticalScrollBarUIHelper.this.selectedRowIndices, pos1, pos2 - pos1);
					indices = VerticalScrollBarUIHelper.this.selectedRowIndices;
				}
				if (index < 0) {
					index = ScrollMouseHelper.binarySearch(VerticalScrollBarUIHelper.this.highlightedNodes, pos1, pos2 - pos1);
					// A null indices array marks a node hit for the scroll target below.
					indices = null;
				}
				if (index >= 0) {
					final JScrollPane sp = UIUtil.getScrollPane(scrollbar);
					if (sp != null) {
						// A row is scrolled to its own position; a node is scrolled to its
						// position minus getSize(), e.g. node 480 with size 20 gives view y 460.
						int position = indices == null ?
								(int)(VerticalScrollBarUIHelper.this.highlightedNodes.get(index).getPosition() - VerticalScrollBarUIHelper.this.sizesAndPositions.getSize()) :
								(int)VerticalScrollBarUIHelper.this.sizesAndPositions.getPosition(indices[index]);
						// never scroll above the top
						position = Math.max(0, position);
						// position the view so that it is positioned at 0,position from there
						sp.getViewport().setViewPosition(new Point(0, position));
					}
				}
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				// nothing to do
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				// nothing to do
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				// nothing to do
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				// nothing to do
			}
		};

		this.mouseMotionListener = new MouseMotionListener() {
			
			@Override
			public void mouseDragged(final MouseEvent e) {
				// nothing to do
			}
			
			@Override
			public void mouseMoved(final MouseEvent e) {
				// Only row markers are checked here, not nodes; a hit stores the row's tooltip
				// entries on the scrollbar and shows a hand cursor, a miss clears both.
				final float pos1 = ScrollMouseHelper.getLowerPositionForVerticalScroll(e, VerticalScrollBarUIHelper.this.scale, VerticalScrollBarUIHelper.this.offset);
				final float pos2 = ScrollMouseHelper.getUpperPositionForVerticalScroll(e, VerticalScrollBarUIHelper.this.scale, VerticalScrollBarUIHelper.this.offset);
				int index = ScrollMouseHelper.binarySearch(VerticalScrollBarUIHelper.this.sizesAndPositions, VerticalScrollBarUIHelper.this.highlightedRowIndices, pos1, pos2 - pos1);
				int[] indices = VerticalScrollBarUIHelper.this.highlightedRowIndices;
				if (index < 0) {
					index = ScrollMouseHelper.binarySearch(VerticalScrollBarUIHelper.this.sizesAndPositions, VerticalScrollBarUIHelper.this.selectedRowIndices, pos1, pos2 - pos1);
					indices = VerticalScrollBarUIHelper.this.selectedRowIndices;
				}
				if (index >= 0) {
					final List<Map.Entry> entries = DatasetUtil.getToolTipText(VerticalScrollBarUIHelper.this.project.getSortedFilteredDataset(), indices[index], -1, null, null);
					scrollbar.putClientProperty(GENEEToolTipManager.KEY, entries);
					scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					scrollbar.putClientProperty(GENEEToolTipManager.KEY, null);
					scrollbar.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};

		scrollbar.addMouseListener(this.mouseListener);
		scrollbar.addMouseMotionListener(this.mouseMotionListener);
		
		// Created after the action listener, which reads this field each time it runs rather than
		// when it is built.
		this.selectionListener = new SelectionListener() {

			@Override
			public void valueChanged(final SelectionEvent e) {
				VerticalScrollBarUIHelper.this.selectedRowIndices = VerticalScrollBarUIHelper.this.project.getRowSelectionModel().getSelectedViewIndices();
				scrollbar.repaint();
			}
		};
		// Registered on the project current at install; uninstall removes it from whichever
		// project the action listener last switched to.
		this.project.getRowSelectionModel().addSelectionListener(this.selectionListener);
	}

	@Override
	public void uninstall() {
		// Undoes each registration made in install.
		this.quickRowSearch.removeActionListener(this.actionListener);
		this.project.getRowSelectionModel().removeSelectionListener(this.selectionListener);
		this.scrollbar.removeMouseListener(this.mouseListener);
		this.scrollbar.removeMouseMotionListener(this.mouseMotionListener);
		UIUtil.unregisterToolTip(this.scrollbar);
	}
	
	protected void drawHighlightedNodes(final Graphics2D g2, final int width) {
		// if not null, draw the highlighted node markers
		if (this.highlightedNodes != null) {
			final Paint paint = g2.getPaint();
			final Rectangle2D.Float rect = new Rectangle2D.Float();
			// width
			rect.width = width;
			// Same fixed 1.8-pixel bar height as the row markers.
			rect.height = 1.8f;

			g2.setPaint(UIUtil.HIGHLIGHT_COLOR);
			
			// draw the highlight markers
			for (final Node node : this.highlightedNodes) {
				float ypix = node.getPosition();
				ypix *= this.scale;
				// With scale 0.05 and offset 15, a node at 1000 gives a bar top of 1000 × 0.05 +
				// 15 − 1 = 64.
				rect.y = ypix + this.offset - 1.0f;		// moved up fractionally
				g2.fill(rect);
			}
			g2.setPaint(paint);
		}
	}

	/**
	 * Fills one bar per index at the row's scaled position, then restores the previous colour so
	 * later drawing is unaffected.
	 */
	private void draw(final Graphics2D g2, final Color color, final int[] indices, final int width) {
		final Color oldColor = g2.getColor();
		g2.setColor(color);
		
		final Rectangle2D.Float rect = new Rectangle2D.Float();
		// the x is always zero
		// width
		rect.width = width;
		// height is always this (fixed)
		rect.height = 1.8f;

		// draw the markers
		final int rows = indices.length;
		for (int i = 0; i < rows; ++i) {
			final int rowIdx = indices[i];
			// Positions are looked up by view index, the same indices the selection and filter
			// arrays hold.
			float ypix = this.sizesAndPositions.getPosition(rowIdx);
			ypix *= this.scale;
			rect.y = ypix + this.offset - 1.0f;		// moved up fractionally
			g2.fill(rect);
		}
		
		g2.setColor(oldColor);
	}
}
