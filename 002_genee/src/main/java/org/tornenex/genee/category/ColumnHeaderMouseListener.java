/*
 * Handles presses on the column header panel and its labels: a popup trigger opens a MetadataPopup
 * for the clicked metadata, and a plain left click sorts the project's columns by it. The label's
 * metadata name comes from its client property, and the metadata model is looked up again from the
 * project's sorted and filtered dataset on each event, so it follows the current filtering.
 */
package org.tornenex.genee.category;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.table.SortingHelper;

/**
 * Mouse listener for column header labels that displays popup menus and sets sort and group information on the
 * project.
 */
public class ColumnHeaderMouseListener extends MouseAdapter {
    public static final String METADATA_NAME = "metadataName";
    private HeatMapPanel heatMapPanel;
    private Object metadataKey;

    public ColumnHeaderMouseListener(HeatMapPanel heatMapPanel, Object metadataKey) {
        this.heatMapPanel = heatMapPanel;
        this.metadataKey = metadataKey;
    }

    public void mousePressed(MouseEvent e) {
        // The header panel itself carries this listener too, so the source may have no name; left
        // clicks there do nothing.
        JComponent c = (JComponent) e.getSource();
        String name = (String) c.getClientProperty(METADATA_NAME);
        Project project = heatMapPanel.getProject();
        MetadataModel metadataModel = MetadataUtil.filter(project.getSortedFilteredDataset().getColumnMetadata(), metadataKey);
        // Popups are checked on both press and release because platforms differ on which of the
        // two is the popup trigger.
        if (e.isPopupTrigger()) {
            JPopupMenu popupMenu = new JPopupMenu();
            new MetadataPopup(heatMapPanel, project, metadataModel, metadataModel.get(name), popupMenu, false, MetadataPopup.MOVE_MODE.REVERSED, metadataKey);
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        } else if (name != null && SwingUtilities.isLeftMouseButton(e)) {
            boolean additionalSort = e.isShiftDown();
            boolean isAltDown = e.isAltDown();
            List<? extends ProjectSortKey> sortKeys = project.getColumnSortKeys();
            ProjectSortKey[] groupByKeys = project.getColumnGroupBy();
            ProjectSortKey sortKey = new SortKeys.VectorSortKey(name, SortOrder.ASCENDING, false);
            int sortKeyIndex = sortKeys.indexOf(sortKey);
            // If the column is already a sort key, that existing key is reused with its order
            // toggled; otherwise the new key starts ascending.
            if (sortKeyIndex != -1) {
                sortKey = sortKeys.get(sortKeyIndex);
                SortOrder sortOrder = SortingHelper.toggleSortOrder(sortKey);
                sortKey.setSortOrder(sortOrder);
            }
            // Alt makes this key the only group-by key; shift is passed on as an additional sort,
            // matching the header tooltip's shift-click behaviour.
            if (isAltDown) {
                groupByKeys = new ProjectSortKey[] { sortKey };
            }
            SortingHelper.setSortOrder(project, sortKey, additionalSort, false, groupByKeys);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu popupMenu = new JPopupMenu();
            JComponent c = (JComponent) e.getSource();
            String name = (String) c.getClientProperty(METADATA_NAME);
            Project project = heatMapPanel.getProject();
            MetadataModel metadataModel = MetadataUtil.filter(project.getSortedFilteredDataset().getColumnMetadata(), metadataKey);
            new MetadataPopup(heatMapPanel, project, metadataModel, metadataModel.get(name), popupMenu, false, MetadataPopup.MOVE_MODE.REVERSED, metadataKey);
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
}
