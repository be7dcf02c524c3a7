package org.tornenex.genee.gui.dnd;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Makes a component that has no drag support of its own, such as a label, a drag source: a
 * mouse drag starting on it exports it through the transfer handler.
 */
public class DragHelper {

    public DragHelper(final JComponent c, final TransferHandler transferHandler, final int action) {
        c.setTransferHandler(transferHandler);
        MouseAdapter listener = new MouseAdapter() {
            private MouseEvent pressed;

            @Override
            public void mousePressed(MouseEvent e) {
                pressed = e;
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressed = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // a few pixels of movement start the drag
                if (pressed != null && pressed.getPoint().distance(e.getPoint()) > 3) {
                    transferHandler.exportAsDrag(c, pressed, action);
                    pressed = null;
                }
            }
        };
        c.addMouseListener(listener);
        c.addMouseMotionListener(listener);
    }
}
