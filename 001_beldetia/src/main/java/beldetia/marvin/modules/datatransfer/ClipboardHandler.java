package beldetia.marvin.modules.datatransfer;

import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Puts data on the system clipboard.
 */
public class ClipboardHandler {

    private ClipboardHandler() {
    }

    /**
     * Puts an image on the system clipboard.
     *
     * @return false if there is no clipboard to put it on
     */
    public static boolean putImageToClipboard(final Image image) {
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return image;
            }
        };
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(t, null);
            return true;
        } catch (HeadlessException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
