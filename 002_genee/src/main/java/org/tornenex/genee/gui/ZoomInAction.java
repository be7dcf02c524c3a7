package org.tornenex.genee.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * Zooms in the view it is bound to.
 */
public class ZoomInAction extends AbstractAction {

    public static final KeyStroke ZOOM_IN_KEY_STROKE = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS,
            UIUtil.getMenuShortcutKeyMask());

    private Zoomable zoomable;

    public ZoomInAction() {
        super("Zoom In");
        putValue(ACCELERATOR_KEY, ZOOM_IN_KEY_STROKE);
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.ZOOM_IN));
        putValue(SHORT_DESCRIPTION, "Zoom in");
    }

    public void setZoomable(Zoomable zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (zoomable != null) {
            zoomable.zoomIn();
        }
    }
}
