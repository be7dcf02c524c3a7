package org.tornenex.genee.gui.dnd;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Base of the program's drag sources: a transfer handler whose components may be moved or copied.
 * Subclasses make the transferable.
 */
public class PatchedTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY_OR_MOVE;
    }
}
