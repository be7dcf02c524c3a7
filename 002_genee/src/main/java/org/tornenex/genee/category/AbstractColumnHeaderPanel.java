package org.tornenex.genee.category;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.icons.IconsFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.heatmap.ProjectSortKey;
import org.tornenex.genee.heatmap.SortKeys;
import org.tornenex.genee.heatmap.SortOrder;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.table.IconAdapter;
import org.tornenex.genee.table.SortingHelper;

/**
 * Panel that displays the column headers in a heat map panel. This class is responsible for
 * drawing the static text labels with sort icons that are used to display metadata. It listens for project changes
 * and automatically revalidates labels and icons.
 */
public abstract class AbstractColumnHeaderPanel extends JPanel {
    /**
     * Tool tip text appended under each label's name; it describes the click actions handled by
     * ColumnHeaderMouseListener.
     */
    public static final String TOOL_TIP = "Click to sort. Shift-click to sort multiple columns simultaneously. Alt-click to group.";

    private MetadataModel metadataModel;
    protected Project project;
    private ProjectListener projectListener;
    private MouseAdapter mouseListener;
    private Object metadataKey;
    private boolean showSortIcon = true;

    /**
     * The key restricts which column metadata is shown. The same mouse listener is attached to the
     * panel and to every label it creates.
     */
    public AbstractColumnHeaderPanel(HeatMapPanel heatMapPanel, Object key) {
        metadataKey = key;
        setMinimumSize(new Dimension());
        setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 0));
        projectListener = new ProjectListener() {

            @Override
            public void projectChanged(ProjectEvent e) {
                // A null event is the forced refresh from setProject; any other event rebuilds the
                // labels only when columns changed.
                if (e != null) {
                    if (!e.isColumnChanged()) {
                        return;
                    }
                }
                metadataModel = getModel();
                layoutLabels();
            }
        };
        mouseListener = new ColumnHeaderMouseListener(heatMapPanel, key);
        addMouseListener(mouseListener);
    }

    /**
     * Return the size of the column corresponding to the specified index
     *
     * @param index
     * @return
     */
    public abstract int getSize(int index);

    /**
     * Highlight the names that match the given name with a different text color.
     *
     * @param name
     */
    public void setBoldedMetadataName(String name) {
        int cc = getComponentCount();
        for (int i = 0; i < cc; i++) {
            JComponent c = (JComponent) getComponent(i);
            // The property is set in layoutLabels; components without it, or with another name, go
            // back to black.
            String metadataName = (String) c.getClientProperty("metadataName");
            if (metadataName != null && metadataName.equals(name)) {
                c.setForeground(UIUtil.HIGHLIGHT_COLOR);
            } else {
                c.setForeground(Color.BLACK);
            }
        }
    }

    /**
     * Set the project assigned to this panel.
     *
     * @param project
     */
    public void setProject(Project project) {
        if (this.project != null) {
            this.project.removeProjectListener(projectListener);
        }
        this.project = project;
        if (this.project != null) {
            this.project.addProjectListener(projectListener);
            // Build the labels at once for the new project instead of waiting for its first event.
            projectListener.projectChanged(null);
        }
    }

    /**
     * Set whether or not sort icons should be displayed for each label.
     *
     * @param showSortIcon
     */
    public void setShowSortIcon(boolean showSortIcon) {
        this.showSortIcon = showSortIcon;
        layoutLabels();
    }

    /**
     * Create and layout labels with sort icons and tool tips if project data is available.
     */
    protected void layoutLabels() {
        // Detach the shared mouse listener from the old labels before removing them
        int cc = getComponentCount();
        for (int i = 0; i < cc; i++) {
            getComponent(i).removeMouseListener(mouseListener);
        }
        removeAll();
        // No project has supplied a model yet, so the panel stays empty.
        if (metadataModel == null) {
            return;
        }
        int count = metadataModel.getMetadataCount();
        // One bottom-aligned row per metadata entry between two 1px rows. For example, sizes 12
        // and -1 give "1px, b:12px:none, b:p, 1px".
        StringBuilder rowString = new StringBuilder("1px");
        for (int i = 0; i < count; i++) {
            rowString.append(", ");
            rowString.append("b:");
            int size = getSize(i);
            // -1 means no fixed size, so the row takes the label's preferred height.
            if (size != -1) {
                rowString.append(size);
                rowString.append("px:none");
            } else {
                rowString.append("p");
            }
        }
        rowString.append(", 1px");
        setLayout(new FormLayout("right:p:g:bottom", rowString.toString()));
        // A project must be set here; a null sort key list is treated as empty.
        List<? extends ProjectSortKey> sortKeys = project.getColumnSortKeys();
        if (sortKeys == null) {
            sortKeys = Collections.emptyList();
        }
        CellConstraints constraints = new CellConstraints();
        // cy counts down from count + 1, so entry 0 sits in the last label row and the order is
        // reversed. With count 3, entry 0 is in row 4 and entry 2 is in row 2.
        for (int i = 0, cy = count + 1; i < count; i++, cy--) {
            JLabel label = new JLabel(metadataModel.get(i).getName());
            label.putClientProperty("metadataName", metadataModel.get(i).getName());
            label.setToolTipText("<html>" + metadataModel.get(i).getName() + "<br>" + TOOL_TIP);
            // Font is one point smaller than the row and at most 16; a row of 12 gives 11.
            label.setFont(new Font(UIUtil.getFontName(), Font.PLAIN, getSize(i) != -1 ? Math.min(16, getSize(i) - 1) : label.getFont().getSize()));
            label.setHorizontalTextPosition(JLabel.RIGHT);
            label.addMouseListener(mouseListener);
            Icon icon = null;
            if (showSortIcon) {
                // Looks up this column's current key with an unsorted probe key; when none
                // matches, a new unsorted key is passed to the helper.
                int sortIndex = sortKeys.indexOf(new SortKeys.VectorSortKey(metadataModel.get(i).getName(), SortOrder.UNSORTED, false));
                ProjectSortKey sortKey = sortIndex != -1 ? sortKeys.get(sortIndex) : new SortKeys.VectorSortKey(metadataModel.get(i).getName(), SortOrder.UNSORTED, false);
                icon = SortingHelper.getIcon(project.getColumnSortKeys(), sortKey);
            }
            // Icons taller than a fixed row size are scaled. A non-ImageIcon must be an IconAdapter
            // wrapping an ImageIcon, or the casts throw ClassCastException.
            if (icon != null && getSize(i) != -1 && icon.getIconHeight() > getSize(i)) {
                ImageIcon imageIcon = null;
                if (icon instanceof ImageIcon) {
                    imageIcon = (ImageIcon) icon;
                } else {
                    imageIcon = new ImageIcon(((ImageIcon) ((IconAdapter) icon).getIcon()).getImage());
                }
                icon = IconsFactory.getScaledImage(label, imageIcon, icon.getIconWidth() * getSize(i) / icon.getIconHeight(), getSize(i));
            }
            label.setIcon(icon);
            add(label, constraints.xy(1, cy));
        }
        revalidate();
        repaint();
    }

    /**
     * Column metadata of the sorted, filtered dataset, filtered by this panel's key. Requires a
     * project.
     */
    public MetadataModel getModel() {
        Dataset dataset = project.getSortedFilteredDataset();
        MetadataModel model = MetadataUtil.filter(dataset.getColumnMetadata(), metadataKey);
        return model;
    }
}
