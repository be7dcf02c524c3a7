/*
 * Moves a selected ConfigElement from one JList to another by Swing drag and drop, and hands the
 * dropped element to the ConfigBuilderPanel instead of inserting it into the list itself. Only the
 * source list can export, and only as COPY. Only the destination list accepts drops, and only when
 * a flavor matches ConfigElement.FLAVOR.
 */
package beldetia.alchemist.configbuilder;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Handles the transfer of ConfigElements.
 *
 */
public class ConfigElementTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 9146587976990656436L;
    private final JList source;
    private final JList destination;
    private final ConfigBuilderPanel configBuilderPanel;

    public ConfigElementTransferHandler(JList source, JList destination, ConfigBuilderPanel configBuilderPanel) {
        this.source = source;
        this.destination = destination;
        this.configBuilderPanel = configBuilderPanel;
    }

    /**
     * @see TransferHandler#canImport(JComponent, DataFlavor[])
     */
    @Override
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        // Drops onto any component other than the destination list are refused, even when the
        // flavor matches.
        if (comp.equals(destination)) {
            for (int i = 0; i < transferFlavors.length; ++i) {
                if (transferFlavors[i].isMimeTypeEqual(ConfigElement.FLAVOR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see TransferHandler#createTransferable(JComponent)
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        // The selected value is cast to ConfigElement, so the source list's items must be
        // ConfigElements. With no selection, getSelectedValue gives null and no transfer starts.
        return c.equals(source) ?
            (ConfigElement) ((JList) c).getSelectedValue() : null;
    }

    /**
     * @see TransferHandler#getSourceActions(JComponent)
     */
    @Override
    public int getSourceActions(JComponent c) {
        return (c.equals(source)) ?
            COPY : NONE;
    }

    /**
     * @see TransferHandler#importData(JComponent, Transferable)
     */
    @Override
    public boolean importData(JComponent comp, Transferable t) {
        if (comp.equals(destination)) {

            // If the data cannot be read in the ConfigElement flavor, the exception is dropped and
            // nothing is added, yet the method still returns true.
            try {
                configBuilderPanel.addElement(
                    (ConfigElement) t.getTransferData(ConfigElement.FLAVOR));
            } catch (UnsupportedFlavorException e) {
            } catch (IOException e) {}
            return true;
        }
        return false;
    }
}
