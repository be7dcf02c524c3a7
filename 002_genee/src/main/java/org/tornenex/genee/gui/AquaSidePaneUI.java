package org.tornenex.genee.gui;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.plaf.aqua.AquaJideUtils;
import com.jidesoft.swing.SidePaneItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Custom side pane Aqua look & feel, to selectively change the background color of the icons in the side pane.
 */
public class AquaSidePaneUI extends com.jidesoft.plaf.aqua.AquaSidePaneUI {

    /**
     * Paints the given SidePanelItem background on the canvas.
     * @param item the SidePanelItem to paint.
     * @param g2 the canvas.
     * @param rectangle the rectangle area needed to paint the item, including its icon and label.
     * @param side the side of the side pane.
     */
    @Override
    protected void paintItemBackground(SidePaneItem item, Graphics g2, Rectangle rectangle, int side) {
        /*
         *  if the selected item is a DockableFrame, paint its background with the Aqua gradient only while
         *  its autohide window is showing.
         */
        if (item.isSelected()) {
            // Only a selected item can get a background here. Unselected items, and selected items
            // whose component is not a DockableFrame, get no background from this override at all.
            Component c = item.getComponent();
            if (c instanceof DockableFrame) {
                boolean isShowing = ((DockableFrame)c).getContext().isAutohideShowing();
                if (isShowing) {
                    // Picks the gradient that matches the current Aqua appearance, graphite or
                    // blue.
                    Color[] colors = AquaJideUtils.isGraphite() ? AquaJideUtils.AQUA_GRAPHITE : AquaJideUtils.AQUA_BLUE;
                    AquaJideUtils.fillAquaGradientVertical((Graphics2D)g2, rectangle, colors);
                }
            }
        }
    }

    /**
     * Called by the runtime to build the UI for a specific class.
     * @param c any implementation of JComponent.
     * @return an instance of ComponentUI.
     */
    public static ComponentUI createUI(JComponent c) {
        // Each call returns a new instance, so no UI state is shared between side panes.
        return new AquaSidePaneUI();
    }
}
