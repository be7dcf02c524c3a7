package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.gui.GENEEToolTipManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.FitToSizeAction;
import org.tornenex.genee.heatmap.HeatMapPanel;

/**
 * The View menu of a heat map: zooming, display options and the tool windows.
 */
public class ViewMenu extends JMenu {

    public ViewMenu(HeatMapPanel heatMapPanel) {
        super("View");
        add(heatMapPanel.getHeatMapEditorKit().getZoomInAction());
        add(heatMapPanel.getHeatMapEditorKit().getZoomOutAction());
        add(new FitToSizeAction(heatMapPanel));
        addSeparator();
        add(heatMapPanel.getHeatMapEditorKit().getPreferencesAction());
        addSeparator();
        add(new AbstractAction("Navigator") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (Application.getNavigator() != null) {
                    Application.getNavigator().getWindow().activate();
                }
            }
        });
        add(new AbstractAction("Info") {
            {
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, UIUtil.getMenuShortcutKeyMask()));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                GENEEToolTipManager.sharedInstance().show();
            }
        });
    }
}
