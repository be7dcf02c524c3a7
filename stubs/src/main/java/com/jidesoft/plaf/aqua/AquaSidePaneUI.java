/*
 * Stand-in for JIDE's commercial com.jidesoft.plaf.aqua.AquaSidePaneUI (not in jide-oss): the look of
 * the side panes that hold auto-hidden docked frames on Mac OS X. Plain Swing has no side panes, so
 * no item is ever found at a point; item backgrounds are painted in the item's colour.
 */
package com.jidesoft.plaf.aqua;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import com.jidesoft.plaf.SidePaneUI;
import com.jidesoft.swing.SidePaneGroup;
import com.jidesoft.swing.SidePaneItem;

public class AquaSidePaneUI extends SidePaneUI {

    @Override
    public int getSelectedItemIndex(Point p) {
        return -1;
    }

    @Override
    public SidePaneGroup getGroupForIndex(int index) {
        return null;
    }

    @Override
    public SidePaneItem getItemForIndex(int index) {
        return null;
    }

    /**
     * Fills the area of the item with its background colour.
     */
    protected void paintItemBackground(SidePaneItem item, Graphics g, Rectangle rect, int side) {
        if (item.getBackground() != null) {
            g.setColor(item.getBackground());
            g.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
    }
}
