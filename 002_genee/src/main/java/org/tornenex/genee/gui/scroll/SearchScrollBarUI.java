/*
 * Wraps the look and feel's own scrollbar UI and paints markers on top through a
 * ScrollBarUIHelper. Sizing, hit testing, baseline and accessibility calls all go straight to the
 * wrapped UI. The constructor builds that UI from the class name in UIManager and finds its
 * getTrackBounds method by reflection. installUI must run before paint, because the fallback track
 * rectangle reads the scrollbar stored there. The helper is installed and uninstalled together
 * with the wrapped UI.
 */
package org.tornenex.genee.gui.scroll;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class SearchScrollBarUI extends ScrollBarUI {

	/**
	 * The look and feel UI that does the real work; every override here forwards to it, and paint
	 * then adds the helper's drawing.
	 */
	private ScrollBarUI delegate;
	/**
	 * Set in installUI and cleared in uninstallUI; read only to build the whole-scrollbar fallback
	 * rectangle.
	 */
	private JScrollBar scrollBar;
	private ScrollBarUIHelper searchResultsScrollBarUIHelper;
	
	/**
	 * The wrapped UI's getTrackBounds, or null when it cannot be found or made accessible; null
	 * makes getTrackBounds use the whole scrollbar.
	 */
	private Method method;

	public SearchScrollBarUI(final ScrollBarUIHelper searchResultsScrollBarUIHelper) {
		this.searchResultsScrollBarUIHelper = searchResultsScrollBarUIHelper;
		
		try {
			// Any failure here (missing key, class not loadable, not a ScrollBarUI) falls back to
			// the basic UI.
			this.delegate = (ScrollBarUI)Class.forName(UIManager.getString("ScrollBarUI")).newInstance();
		} catch (final Exception x) {
			this.delegate = new BasicScrollBarUI();
		}
		
		// try to get the getTrackBounds method
		try {
			// getDeclaredMethod only sees methods declared in that exact class, so an inherited
			// getTrackBounds is found by the superclass walk below.
			this.method = this.delegate.getClass().getDeclaredMethod("getTrackBounds", null);
		} catch (final Exception x) {
			Class<?> c = this.delegate.getClass();
			while (true) {
				// The walk ends when a superclass declares the method or the hierarchy runs out,
				// leaving method null.
				if ((c = c.getSuperclass()) == null) {
					break;
				} else {
					try {
						this.method = c.getDeclaredMethod("getTrackBounds", null);
					} catch (final Exception x2) {
						// ignore
					}
					if (this.method != null) {
						break;
					}
				}
			}
		}
		// getTrackBounds is protected in BasicScrollBarUI, so it can only be invoked from here
		// after this; where the look and feel's package is closed to reflection, the whole
		// scrollbar area is used.
		if (this.method != null && !this.method.trySetAccessible()) {
			this.method = null;
		}
	}
	
	@Override
	public boolean contains(final JComponent c, final int x, final int y) {
		return this.delegate.contains(c, x, y);
	}
	
	@Override
	public Accessible getAccessibleChild(final JComponent c, final int i) {
		return this.delegate.getAccessibleChild(c, i);
	}
	
	@Override
	public int getAccessibleChildrenCount(final JComponent c) {
		return this.delegate.getAccessibleChildrenCount(c);
	}
	
	@Override
	public int getBaseline(final JComponent c, final int width, final int height) {
		return this.delegate.getBaseline(c, width, height);
	}
	
	@Override
	public Component.BaselineResizeBehavior getBaselineResizeBehavior(final JComponent c) {
		return this.delegate.getBaselineResizeBehavior(c);
	}
	
	@Override
	public Dimension getMaximumSize(final JComponent c) {
		return this.delegate.getMaximumSize(c);
	}
	
	@Override
	public Dimension getMinimumSize(final JComponent c) {
		return this.delegate.getMinimumSize(c);
	}
	
	@Override
	public Dimension getPreferredSize(final JComponent c) {
		return this.delegate.getPreferredSize(c);
	}
	
	protected Rectangle getTrackBounds() {
		if (this.method == null) {
			// Without the reflective method, markers are scaled over the full scrollbar, arrow
			// buttons included.
			return new Rectangle(0, 0, this.scrollBar.getWidth(), this.scrollBar.getHeight());
		}
		try {
			// If the track starts at y=15 with height 170, the helper draws with height 170 and
			// offset 15, so markers stay between the arrow buttons.
			return (Rectangle)this.method.invoke(this.delegate, null);
		} catch (final Exception e) {
			e.printStackTrace();
			return new Rectangle(0, 0, this.scrollBar.getWidth(), this.scrollBar.getHeight());
		}
	}

	@Override
	public void installUI(final JComponent c) {
		// The wrapped UI is installed first so its layout exists before the helper attaches
		// listeners to the same scrollbar.
		this.delegate.installUI(c);
		this.scrollBar = (JScrollBar)c;
		this.searchResultsScrollBarUIHelper.install((JScrollBar)c);
	}

	@Override
	public void paint(final Graphics g, final JComponent c) {
		// Markers are drawn after the wrapped UI paints, so they sit on top of the track and
		// thumb.
		this.delegate.paint(g, c);
		final Rectangle trackBounds = this.getTrackBounds();
		this.searchResultsScrollBarUIHelper.draw(g, trackBounds.width, trackBounds.height, trackBounds.y);
	}

	public void paintSearchBar(final Graphics g, final Rectangle trackBounds) {
		this.searchResultsScrollBarUIHelper.draw(g, trackBounds.width, trackBounds.height, trackBounds.y);
	}
	
	@Override
	public void uninstallUI(final JComponent c) {
		this.delegate.uninstallUI(c);
		this.scrollBar = null;
		this.searchResultsScrollBarUIHelper.uninstall();
	}
}
