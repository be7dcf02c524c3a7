/*
 * Shows metadata vectors as a one-row JTable whose cells hold their names drawn vertically,
 * working as a header strip beside a heat map. The table model reads its column count and names
 * from a metadata model. The project listener rebuilds that model from the project's sorted,
 * filtered dataset through the subclass's getMetadataModel on every project change, and hides the
 * strip when the model is empty. Clicks near the bottom of a cell toggle or add a row sort key on
 * the project, and popup triggers build a metadata menu followed by any extra actions. setProject
 * attaches the listener, addNotify reattaches it and removeNotify detaches it.
 */
package org.tornenex.genee.heatmap;

import com.jidesoft.grid.TableUtils;
import com.jidesoft.icons.IconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornenex.genee.category.MetadataPopup;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.table.HeatMapColumnTable;
import org.tornenex.genee.table.IconAdapter;
import org.tornenex.genee.table.JideLabelTableCellRenderer;
import org.tornenex.genee.table.SortingHelper;

public abstract class MetadataVerticalTableHeader extends JTable {
    /**
     * Fixed width for every column; -1 means none has been set, so addColumn leaves new columns at
     * their default width.
     */
    private int columnWidth = -1;

    private HeatMapPanel heatMapPanel;
    private MetadataModel metadataModel;

    private Action[] popupActions;

    private JPopupMenu popupMenu;
    private Project project;
    private ProjectListener projectListener;

    public MetadataVerticalTableHeader(HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
        setFillsViewportHeight(true);
        popupMenu = new JPopupMenu();

        // One row with one column per metadata vector, each cell holding that vector's name; the
        // column count is 0 until a metadata model exists, so the table starts empty.
        setModel(new AbstractTableModel() {

            @Override
            public Class<String> getColumnClass(int columnIndex) {
                return String.class;
            }

            @Override
            public int getColumnCount() {
                return metadataModel != null ? metadataModel.getMetadataCount() : 0;
            }

            @Override
            public int getRowCount() {
                return 1;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                return metadataModel.getColumnName(columnIndex);
            }

        });
        // Rebuilds the metadata model and the whole column structure on a project change;
        // setProject also calls it directly with a null event, so it must not read the event.
        projectListener = new ProjectListener() {
            @Override
            public void projectChanged(ProjectEvent e) {
                Dataset dataset = project.getSortedFilteredDataset();
                metadataModel = getMetadataModel(dataset);
                // The strip is hidden when the dataset has no metadata of this kind.
                setVisible(metadataModel.getMetadataCount() > 0);
                ((AbstractTableModel) getModel()).fireTableStructureChanged();
                MetadataVerticalTableHeader.this.revalidate();
                MetadataVerticalTableHeader.this.repaint();
            }
        };
        JideLabelTableCellRenderer renderer = new JideLabelTableCellRenderer();
        setFont(new Font(UIUtil.getFontName(), Font.PLAIN, UIUtil.DEFAULT_FONT_SIZE));
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Text is drawn vertically and turned counter-clockwise so names fit in narrow columns.
        renderer.setOrientation(SwingConstants.VERTICAL);
        renderer.setClockwise(false);
        setDefaultRenderer(String.class, renderer);
        setGridColor(UIUtil.LIGHT_BLUE);
        setColumnSelectionAllowed(true);
        setRowSelectionAllowed(true);
        setMinimumSize(new Dimension());
        // Zero intercell spacing lets each cell fill its full column width.
        setIntercellSpacing(new Dimension());
        setBackground(Color.white);
        MouseListener mouseListener = new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Popup triggers are handled in processMouseEvent instead of here.
                if (e.isPopupTrigger())
                    return;

                // Get column on which event occurred.
                int column = columnAtPoint(e.getPoint());
                if (column < 0) return;

                // Only clicks within the bottom 8 pixels of the cell, where the sort icon is,
                // change the sort.
                int row = rowAtPoint(e.getPoint());
                if (row < 0)
                    return;
                Rectangle rect = getCellRect(row, column, true);
                // For example, in a cell 100 pixels tall, clicks with y below 92 are ignored.
                if (e.getY() < rect.getHeight() - 8) {
                    return;
                }

                // Shift adds this key to the existing sort keys; Alt makes it the only group-by
                // key.
                boolean additionalSort = e.isShiftDown();
                boolean replaceGroupBy = e.isAltDown();
                List<? extends ProjectSortKey> allSortKeys = project.getRowSortKeys();
                // Probe key for this column's vector name; a match means the column is already a
                // sort key and its order is toggled, otherwise a new ascending key is made.
                int index = allSortKeys.indexOf(new SortKeys.VectorSortKey(metadataModel
                        .get(column).getName(), SortOrder.ASCENDING, true));
                ProjectSortKey sortKey = null;
                ProjectSortKey[] existingGroupBy = project.getRowGroupBy();
                if (index != -1) {
                    sortKey = allSortKeys.get(index);
                    // Sort order to be set is just the toggled current sort order.
                    SortOrder sortOrder = SortingHelper.toggleSortOrder(sortKey);
                    sortKey.setSortOrder(sortOrder);
                } else {
                    sortKey = new SortKeys.VectorSortKey(
                            metadataModel.get(column).getName(), SortOrder.ASCENDING, true);
                }
                // Without Alt, the project's current group-by keys are passed on unchanged.
                if (replaceGroupBy)
                    existingGroupBy = new ProjectSortKey[]{sortKey};
                // Set the sort order. Pass in the column sort key information.
                SortingHelper.setSortOrder(project, sortKey, additionalSort, true, existingGroupBy);
            }
        };
        addMouseListener(mouseListener);

    }

    /**
     * Columns created after setColumnWidth get the same fixed width; before any call they keep
     * JTable's default.
     */
    @Override
    public void addColumn(TableColumn column) {
        super.addColumn(column);
        if (columnWidth != -1) {
            setColumnSize(column.getModelIndex(), columnWidth);
        }
    }

    /**
     * Re-registers the listener each time the table is shown, because removeNotify detaches it;
     * setProject removes the old registration first, so repeated calls add no duplicates.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        UIUtil.registerToolTip(this);
        setProject(project);
    }

    public MetadataModel getMetadata() {
        return metadataModel;
    }

    /**
     * The tooltip is the full metadata name under the pointer, or none outside any column.
     */
    public String getToolTipText(MouseEvent e) {
        int column = columnAtPoint(e.getPoint());
        return column == -1 ? null : metadataModel.getColumnName(column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row,
                                     int column) {
        if (column >= getColumnCount())
            return null;

        Component c = super.prepareRenderer(renderer, row, column);
        JLabel label = (JLabel) c;
        label.setToolTipText(metadataModel.getColumnName(column));
        // Null sort keys are treated as an empty list, so the lookup below finds nothing and an
        // UNSORTED key is used.
        List<? extends ProjectSortKey> allSortKeys = project.getRowSortKeys();
        if (allSortKeys == null)
            allSortKeys = Collections.emptyList();
        int index = allSortKeys.indexOf(new SortKeys.VectorSortKey(
                metadataModel.get(column).getName(), SortOrder.UNSORTED, true));
        ProjectSortKey sortKey = index != -1 ? allSortKeys.get(index)
                : new SortKeys.VectorSortKey(
                metadataModel.get(column).getName(), SortOrder.UNSORTED, true);
        // The icon comes from SortingHelper given all current row sort keys; when it returns null
        // the label gets no icon.
        Icon icon = SortingHelper.getIcon(project.getRowSortKeys(), sortKey);
        int width = getColumnModel().getColumn(column).getWidth();
        if (icon != null) {
            // If the icon will not fit, scale it down a bit.
            if (icon.getIconHeight() > width) {
                ImageIcon img = null;
                if (icon instanceof ImageIcon)
                    img = (ImageIcon) icon;
                else
                    img = new ImageIcon(((ImageIcon) ((IconAdapter) icon).getIcon())
                            .getImage());
                icon = IconsFactory.getScaledImage(label, img, width, icon
                        .getIconHeight());
            }
            icon = IconsFactory.createRotatedImage(label, icon, 90.0);
        }
        label.setIcon(icon);
        // Font size follows the column width, clamped between 6 and 16: width 10 gives 9, width 30
        // gives 16, and width 4 gives 6.
        float fontSize = Math.min(width - 1, 16);
        if (fontSize < 6)
            fontSize = 6;
        // Style 0 is Font.PLAIN.
        int fontStyle = 0;

        c.setFont(getFont().deriveFont(fontStyle, fontSize));
        return c;
    }

    @Override
    public void processMouseEvent(MouseEvent e) {
        // The menu is rebuilt on each trigger, and clearing it first stops items from earlier
        // popups from piling up.
        if (e.isPopupTrigger()) {
            popupMenu.removeAll();
            int column = columnAtPoint(e.getPoint());
            if (column < 0) {
                return;
            }

            // MetadataPopup is handed the shared menu for the clicked vector, together with the
            // move mode and property key supplied by the subclass.
            new MetadataPopup(heatMapPanel, project, metadataModel, metadataModel.get(column),
                    popupMenu, true, getMoveMode(), getPropertyKey());

            if (popupActions != null) {
                popupMenu.addSeparator();

                // A null entry in the actions array stands for a separator.
                for (Action action : popupActions) {
                    if (action == null) {
                        popupMenu.addSeparator();
                    } else {
                        popupMenu.add(action);
                    }
                }
            }

            popupMenu.show(e.getComponent(), e.getX(), e.getY());
        } else {
            super.processMouseEvent(e);
        }
    }

    public void removeNotify() {
        super.removeNotify();
        UIUtil.unregisterToolTip(this);
        if (project != null)
            project.removeProjectListener(projectListener);
    }

    /**
     * Stores the width so that later columns get it too, pins every existing column to it, then
     * lets HeatMapColumnTable size the row height again.
     */
    public void setColumnWidth(int width) {
        columnWidth = width;
        int n = getColumnCount();
        for (int i = 0; i < n; i++) {
            setColumnSize(i, width);
        }
        HeatMapColumnTable.sizeTableRowHeight(this);
        revalidate();
        repaint();
    }

    public void setPopupActions(Action[] popupActions) {
        this.popupActions = popupActions;
    }

    /**
     * Moves the listener from the old project to the new one and fires it once so the model
     * matches the new project straight away; a null project only detaches.
     */
    public void setProject(Project project) {
        if (this.project != null)
            this.project.removeProjectListener(projectListener);
        this.project = project;
        if (this.project != null) {
            this.project.addProjectListener(projectListener);
            projectListener.projectChanged(null);
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Table preferences are read before the model change and restored after it, so a structure
        // change does not lose them.
        String tablePref = TableUtils.getTablePreferenceByName(this);
        super.tableChanged(e);
        // This field is null while JTable's constructor runs, because setModel triggers
        // tableChanged before the renderer map is created; the check skips row sizing in that
        // case.
        if (this.defaultRenderersByColumnClass != null) {
            HeatMapColumnTable.sizeTableRowHeight(this);
        }
        TableUtils.setTablePreferenceByName(this, tablePref);
    }

    /**
     * The empty override stops JTable from installing this table's own header into an enclosing
     * scroll pane.
     */
    protected void configureEnclosingScrollPane() {
        // Override to do nothing.
    }

    /**
     * The subclass picks which metadata of the dataset is shown; this is called on every project
     * change.
     */
    protected abstract MetadataModel getMetadataModel(Dataset dataset);

    protected abstract MetadataPopup.MOVE_MODE getMoveMode();

    protected abstract Object getPropertyKey();

    /**
     * Pins a column to a single width by setting equal minimum, maximum, preferred and current
     * widths, and turns off user resizing.
     */
    private void setColumnSize(int index, int size) {
        TableColumn column = getColumnModel().getColumn(index);
        column.setResizable(false);
        column.setMinWidth(size);
        column.setMaxWidth(size);
        column.setPreferredWidth(size);
        column.setWidth(size);
    }
}
