package org.tornenex.genee.heatmap.menu;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

import org.tornenex.genee.gui.Drawable;
import org.tornenex.genee.gui.DrawableWrapper;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.io.util.TrackerUtil;

/**
 * Copies an image of a view to the clipboard.
 */
public class CopyImageAction extends AbstractAction {

    private JComponent component;

    public CopyImageAction() {
        super("Copy Image");
        putValue(SMALL_ICON, IconManager.loadIcon(IconManager.COPY));
        putValue(SHORT_DESCRIPTION, "Copy image to the clipboard");
    }

    public void setJComponent(JComponent component) {
        this.component = component;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (component == null) {
            return;
        }
        TrackerUtil.trackPageView((String) getValue(NAME));
        Drawable drawable = component instanceof Drawable ? (Drawable) component : new DrawableWrapper(component);
        final Image image = ImageUtil.createImage(drawable, BufferedImage.TYPE_INT_RGB);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        }, null);
    }
}
