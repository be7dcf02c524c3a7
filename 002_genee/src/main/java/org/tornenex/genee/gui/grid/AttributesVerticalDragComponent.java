/*
 * Shows the row or column metadata attributes of a dataset as a vertical list of labels inside a
 * borderless scroll pane, and each label can be dragged out as a move. setDataset stores the
 * dataset and rebuilds the panel from scratch. getComponent hands out the scroll pane, which stays
 * the same object across rebuilds.
 */
package org.tornenex.genee.gui.grid;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornenex.genee.gui.TransferableObject;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.dnd.DragHelper;
import org.tornenex.genee.gui.dnd.PatchedTransferHandler;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * A scrollable panel containing a vertical column of vectors of row or column attributes.
 */
public class AttributesVerticalDragComponent {

    private Dataset dataset;
    private JPanel panel;
    private JScrollPane scrollPane;
    /**
     * Chooses which metadata model rebuild reads, and which orientation asOrientedVector gives
     * each dragged vector.
     */
    private boolean rows;

    /**
     *
     * @param forRows true if this component will display row metadata attributes, or false if it will display column metadata attributes
     */
    public AttributesVerticalDragComponent(boolean forRows) {
        rows = forRows;
        panel = new JPanel();
        scrollPane = UIUtil.createNoBorderScrollPane(panel);
    }

    public Component getComponent() {
        return scrollPane;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
        rebuild();
    }

    /**
     * The drag carries the vector after VectorUtil.asOrientedVector orients it by the rows flag,
     * wrapped in a TransferableObject; column is final so the anonymous handler can capture it.
     */
    private JComponent createDraggableComponent(final Vector column) {
        JComponent c = new JLabel(column.getName());
        new DragHelper(c, new PatchedTransferHandler() {
            @Override
            protected Transferable createTransferable(JComponent comp) {
                return new TransferableObject<Vector>(VectorUtil.asOrientedVector(column, rows));
            }

        }, DnDConstants.ACTION_MOVE);
        return c;
    }

    private void rebuild() {
        MetadataModel metadata = rows ? dataset.getRowMetadata() : dataset.getColumnMetadata();
        // Old labels are dropped first, so calling setDataset twice does not stack two lists.
        panel.removeAll();
        panel.setLayout(new FormLayout("p", UIUtil.createStringForFormLayout("1px", "p", 1 + metadata.getMetadataCount())));
        CellConstraints cc = new CellConstraints();
        // Labels take every second form row from row 3 on: with two attributes they land in rows 3
        // and 5.
        int formRowIndex = 3;
        List<String> names = MetadataUtil.getNames(metadata);
        for (int i = 0; i < names.size(); i++) {
            panel.add(createDraggableComponent(metadata.get(names.get(i))), cc.xy(1, formRowIndex));
            formRowIndex += 2;
        }
        // A zero minimum size lets enclosing layouts shrink the panel below its preferred size.
        panel.setMinimumSize(new Dimension());
    }
}
