package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Shows the display options of the view it is bound to.
 */
public class PreferencesAction extends AbstractAction {

    private Zoomable zoomable;

    public PreferencesAction() {
        super("Options\u2026");
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, UIUtil.getMenuShortcutKeyMask()));
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.OPTIONS));
        putValue(SHORT_DESCRIPTION, "Options");
    }

    public void setZoomable(Zoomable zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (zoomable != null) {
            zoomable.showOptions();
        }
    }
}
