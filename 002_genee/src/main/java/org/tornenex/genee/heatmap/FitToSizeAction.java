package org.tornenex.genee.heatmap;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.tornenex.genee.gui.IconManager;

/**
 * Sizes the rows and columns of a heat map so that it fits its window.
 */
public class FitToSizeAction extends AbstractAction {

    private final HeatMapPanel heatMapPanel;

    public FitToSizeAction(HeatMapPanel heatMapPanel) {
        super("Fit to Window");
        this.heatMapPanel = heatMapPanel;
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.MAXIMIZE));
        putValue(SHORT_DESCRIPTION, "Fit to window");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        heatMapPanel.fitToSize();
    }
}
