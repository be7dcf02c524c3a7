package org.tornenex.genee.heatmap;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * One level of a sort dialog: the key to sort by ("(none)" for no sorting) and its direction.
 */
public class SortLevelComponent {

    private final JComboBox sortKeyComboBox;

    private final JComboBox sortOrderComboBox;

    public SortLevelComponent(JComboBox sortKeyComboBox, JComboBox sortOrderComboBox) {
        this.sortKeyComboBox = sortKeyComboBox;
        this.sortOrderComboBox = sortOrderComboBox;
    }

    /**
     * Offers the keys, keeping the choice when it is still offered.
     */
    public void setSortKeys(List<ProjectSortKey> sortKeys) {
        Object selected = sortKeyComboBox.getSelectedItem();
        sortKeyComboBox.setModel(new DefaultComboBoxModel(sortKeys.toArray()));
        if (selected != null && sortKeys.contains(selected)) {
            sortKeyComboBox.setSelectedItem(selected);
        }
    }

    /**
     * Shows the key and its direction, or no sorting for null.
     */
    public void setPropertiesFrom(ProjectSortKey sortKey) {
        if (sortKey == null) {
            sortKeyComboBox.setSelectedItem(AbstractSortDialog.EmptySortKey.INSTANCE);
            sortOrderComboBox.setSelectedItem(SortOrder.ASCENDING);
        } else {
            sortKeyComboBox.setSelectedItem(sortKey);
            sortOrderComboBox.setSelectedItem(
                    sortKey.getSortOrder() == SortOrder.DESCENDING ? SortOrder.DESCENDING : SortOrder.ASCENDING);
        }
    }

    public boolean isSorted() {
        Object key = sortKeyComboBox.getSelectedItem();
        return key != null && key != AbstractSortDialog.EmptySortKey.INSTANCE;
    }

    public SortOrder getSortOrder() {
        return (SortOrder) sortOrderComboBox.getSelectedItem();
    }

    public ProjectSortKey getSortKey() {
        return (ProjectSortKey) sortKeyComboBox.getSelectedItem();
    }
}
