/*
 * Keeps three check box menu items in step with the heat map panel's mouse mode. The initial
 * selection copies the panel's current mode, and a listener on the panel's "mouseMode" property
 * updates the selection whenever the mode changes. A ButtonGroup keeps at most one item selected.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;

import org.tornenex.genee.heatmap.HeatMapPanel;

public class MouseModeMenuItems {
	private JCheckBoxMenuItem zoomMode;
	private JCheckBoxMenuItem panMode;
	private JCheckBoxMenuItem magnifyingGlassMode;

	public MouseModeMenuItems(final HeatMapPanel heatMapPanel) {
		// "Zoom Selection" stands for the DRAG_FISHEYE mode.
		zoomMode = new JCheckBoxMenuItem("Zoom Selection", heatMapPanel.getMouseMode() == HeatMapPanel.MouseMode.DRAG_FISHEYE);
        panMode = new JCheckBoxMenuItem("Pan", heatMapPanel.getMouseMode() == HeatMapPanel.MouseMode.DRAG_PAN);
        magnifyingGlassMode = new JCheckBoxMenuItem("Magnifying Glass", heatMapPanel.getMouseMode() == HeatMapPanel.MouseMode.MAGNIFYING_GLASS);

        zoomMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

			}
		});
        panMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

			}
		});
	    magnifyingGlassMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {

			}
		});
		
	    // The event's new value is cast to MouseMode, so the property is expected to carry that
	    // type.
	    heatMapPanel.addPropertyChangeListener("mouseMode", new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				setMouseMode((HeatMapPanel.MouseMode) evt.getNewValue());
			}
		});
	    
	    // Grouping means selecting one item through setSelected deselects the other two.
	    final ButtonGroup bg = new ButtonGroup();
	    bg.add(zoomMode);
	    bg.add(panMode);
	    bg.add(magnifyingGlassMode);
	}

	public JCheckBoxMenuItem[] getMenuItems() {
		// Returned in pan, magnifying glass, zoom order rather than field order; each call builds
		// a new array over the same items.
		return new JCheckBoxMenuItem[] { panMode, magnifyingGlassMode, zoomMode };
	}

	/**
	 * Any mode other than these three leaves the current selection untouched.
	 */
	public void setMouseMode(final HeatMapPanel.MouseMode mode) {
        if (mode == HeatMapPanel.MouseMode.DRAG_FISHEYE) {
        	zoomMode.setSelected(true);
        }
        else if (mode == HeatMapPanel.MouseMode.DRAG_PAN) {
        	panMode.setSelected(true);
        }
        else if (mode == HeatMapPanel.MouseMode.MAGNIFYING_GLASS) {
        	magnifyingGlassMode.setSelected(true);
        }
	}
}
