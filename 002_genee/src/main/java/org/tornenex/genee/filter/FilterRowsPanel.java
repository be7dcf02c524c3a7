/*
 * Holds a drop panel labelled Filter that accepts dragged attributes, together with a vertical row
 * attribute drag component whose dataset is set through setDataset. On each drop change, the
 * dropped items are cast to OrientedVector and gathered into a local list, which is null when
 * nothing was dropped.
 */
package org.tornenex.genee.filter;

import java.util.ArrayList;
import java.util.List;

import org.tornenex.genee.gui.grid.AttributesDragAndDropComponent;
import org.tornenex.genee.gui.grid.AttributesVerticalDragComponent;
import org.tornenex.genee.gui.grid.DropListPanel;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.OrientedVector;

public class FilterRowsPanel {

    private DropListPanel filterMarksPanel;
    private AttributesVerticalDragComponent rowDragPanel = new AttributesVerticalDragComponent(true);

    public void setDataset(Dataset dataset) {
        rowDragPanel.setDataset(dataset);
    }

    public FilterRowsPanel() {

        filterMarksPanel = new DropListPanel(AttributesDragAndDropComponent.ACCEPT_DROP_TYPES, false, true, null, "Filter") {
            @Override
            public void notifyChanged(String sourceOwnerName, String destOwnerName) {
                // Reads through the outer field, which is assigned once construction finishes;
                // drop notifications come later, so the field is set by then.
                List<Object> droppedData = filterMarksPanel.getDroppedData();
                List<OrientedVector> filterData = new ArrayList<OrientedVector>();
                if (droppedData.size() == 0) {
                    filterData = null;
                } else  {
                    for (Object obj : droppedData) {
                        // Assumes every dropped item is an OrientedVector; any other type throws
                        // ClassCastException.
                        filterData.add(((OrientedVector) obj));
                    }
                }
            }

        };
    }
}
