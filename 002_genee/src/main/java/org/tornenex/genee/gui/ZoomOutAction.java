package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Zooms out the view it is bound to.
 */
public class ZoomOutAction extends AbstractAction {

    public static final KeyStroke ZOOM_OUT_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
            UIUtil.getMenuShortcutKeyMask());

    private Zoomable zoomable;

    public ZoomOutAction() {
        super("Zoom Out");
        putValue(ACCELERATOR_KEY, ZOOM_OUT_KEY_STROKE);
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.ZOOM_OUT));
        putValue(SHORT_DESCRIPTION, "Zoom out");
    }

    public void setZoomable(Zoomable zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (zoomable != null) {
            zoomable.zoomOut();
        }
    }
}
