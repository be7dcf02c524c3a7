/*
 * Extends Drawable with a single redraw() method for heat map views.
 */
package org.tornenex.genee.heatmap;

import org.tornenex.genee.gui.Drawable;

public interface HeatMapDrawable extends Drawable {
	public void redraw();
}
