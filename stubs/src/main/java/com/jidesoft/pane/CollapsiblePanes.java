/*
 * Stand-in for JIDE's commercial com.jidesoft.pane.CollapsiblePanes (not in jide-oss): a plain-Swing
 * container stacking collapsible panes one under the other, with a filler below them
 * (addExpansion). Only the members the project calls are here.
 */
package com.jidesoft.pane;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CollapsiblePanes extends JPanel {

    private Component expansion;

    private int gap;

    public CollapsiblePanes() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    /**
     * Adds a filler that takes the space left below the panes.
     */
    public void addExpansion() {
        expansion = Box.createVerticalGlue();
        super.addImpl(expansion, null, -1);
    }

    /**
     * Panes are added above the filler and laid out at once, also while the container is showing.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (expansion != null && index == -1) {
            index = getComponentZOrder(expansion);
        }
        if (gap > 0 && getComponentCount() > (expansion != null ? 1 : 0)) {
            super.addImpl(Box.createRigidArea(new Dimension(0, gap)), null, index);
            if (index != -1) {
                index++;
            }
        }
        super.addImpl(comp, constraints, index);
        revalidate();
    }
}
