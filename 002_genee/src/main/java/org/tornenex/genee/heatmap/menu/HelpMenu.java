package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

import org.tornenex.genee.gui.KeyboardShortcutDialog;
import org.tornenex.genee.heatmap.HeatMapEditorKit;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.ZoomActions;

/**
 * The Help menu of a heat map: the keyboard shortcuts and the About box.
 */
public class HelpMenu extends JMenu {

    public HelpMenu(final HeatMapPanel heatMapPanel) {
        super("Help");
        add(new AbstractAction("Keyboard Shortcuts") {
            @Override
            public void actionPerformed(ActionEvent e) {
                HeatMapEditorKit kit = heatMapPanel.getHeatMapEditorKit();
                List<KeyStroke> keys = new ArrayList<KeyStroke>();
                List<Action> actions = new ArrayList<Action>();
                for (Action a : new Action[]{kit.getSaveImageAction(), kit.getSaveDatasetAction(), kit.getZoomInAction(),
                        kit.getZoomOutAction(), kit.getPreferencesAction(), kit.getSortRowsAction()}) {
                    KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
                    if (ks != null) {
                        keys.add(ks);
                        actions.add(a);
                    }
                }
                for (int i = 0; i < ZoomActions.ACTION_KEYS.length; i++) {
                    Action zoom = heatMapPanel.getActionMap().get(ZoomActions.ACTION_KEYS[i]);
                    if (zoom != null) {
                        keys.add(ZoomActions.KEY_STROKES[i]);
                        actions.add(zoom);
                    }
                }
                new KeyboardShortcutDialog(keys.toArray(new KeyStroke[0]), actions.toArray(new Action[0])).setVisible(true);
            }
        });
        addSeparator();
        add(new AboutAction());
    }
}
