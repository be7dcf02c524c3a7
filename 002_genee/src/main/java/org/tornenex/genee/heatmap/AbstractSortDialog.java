/*
 * Builds one panel of nine sort levels (a "Sort by" level plus eight "Then by" levels) and a
 * checkable group-by list at construction. Each show() call refills the key combo boxes and the
 * group-by list from the subclass's createComboBoxItems(). It then restores the project's current
 * sort keys and group-by selection and displays the dialog, which is created on the first show()
 * and reused afterwards. OK hides the dialog, collects the chosen levels through getSortKeys() and
 * the checked group-by items, and passes them to the subclass's setSortOrder and setGroupBy. The
 * sortRows flag chooses between the project's row and column settings and sets the dialog title.
 */
package org.tornenex.genee.heatmap;

import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.SearchableUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;

/**
 * Abstract superclass of the row and column sort dialogs.
 */
public abstract class AbstractSortDialog {

    protected HeatMapPanel heatMapPanel;
    /**
     * One entry per sort level in display order, filled once by buildUI; index 0 is the "Sort by"
     * level that decides whether anything is sorted.
     */
    protected List<SortLevelComponent> sortComponents = new ArrayList<SortLevelComponent>();
    /**
     * Stays null until the first show(), so the content panel and OK/Cancel bar are added to it
     * only once.
     */
    private GENEEWindow dialog;
    private JPanel panel;
    /**
     * Chooses between the project's row and column sort settings and between the "Rows" and
     * "Columns" titles.
     */
    private boolean sortRows;
    /**
     * Created in buildUI; show() replaces its model each time it opens the dialog.
     */
    private CheckBoxList groupByList;

    public AbstractSortDialog(HeatMapPanel heatMapPanel, boolean sortRows) {
        this.heatMapPanel = heatMapPanel;
        this.sortRows = sortRows;
        // buildUI runs here, so sortComponents and groupByList exist before any show(), while
        // createComboBoxItems is not called until show().
        panel = buildUI();
    }

    /**
     * Show the sort dialog box.
     */
    public void show() {
        // Keys are fetched on each show(), not cached, so every opening gets a fresh list from the
        // subclass.
        final List<ProjectSortKey> comboBoxItems = createComboBoxItems();
        if (comboBoxItems.size() == 0) {
            UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "No sortable columns found.");
            // Returning stops show() after the error message, so the dialog never opens with empty
            // combo boxes.
            return;
        }
        for (SortLevelComponent sortLevelComponent : sortComponents) {
            sortLevelComponent.setSortKeys(comboBoxItems);
        }

        // EmptySortKey entries are left out, so "(none)" can be picked in the combo boxes but
        // never checked as a group-by key.
        List<ProjectSortKey> groupByItems = new ArrayList<ProjectSortKey>();
        for (ProjectSortKey item : comboBoxItems) {
            if (!(item instanceof EmptySortKey)) {
                groupByItems.add(item);
            }
        }
        // Final alias so the anonymous list model below can capture the list.
        final List<ProjectSortKey> groupByItemsCopy = groupByItems;
        groupByList.setModel(new AbstractListModel() {
            public int getSize() {
                return groupByItemsCopy.size();
            }

            public Object getElementAt(int index) {
                return groupByItemsCopy.get(index);
            }
        });

        Project project = Application.getProject();
        List<? extends ProjectSortKey> priorSortKeys =
                sortRows ? project.getRowSortKeys() : project.getColumnSortKeys();
        ProjectSortKey[] groupBy = sortRows ? project.getRowGroupBy() : project.getColumnGroupBy();
        // Clearing first makes the checks match only the project's saved group-by keys, not the
        // choices left from a previous show().
        groupByList.clearCheckBoxListSelection();
        groupByList.addCheckBoxListSelectedValues(groupBy);

        // Levels beyond the saved key count are reset with null; with two saved keys, levels 0 and
        // 1 take them and levels 2 to 8 are cleared.
        for (int i = 0; i < sortComponents.size(); i++) {
            if (i < priorSortKeys.size()) {
                ProjectSortKey sortKey = priorSortKeys.get(i);
                sortComponents.get(i).setPropertiesFrom(sortKey);
            } else {
                sortComponents.get(i).setPropertiesFrom(null);
            }
        }

        if (dialog == null) {
            dialog = Application.createDialog("Sort " + (sortRows ? "Rows" : "Columns"));
            JPanel p = new JPanel(new BorderLayout());

            // Create the OK/Cancel bar.
            JPanel okCancelPanel = UIUtil.buildOKCancelBar(dialog, new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    // If the first level is unsorted, the whole sort is cleared, even when later
                    // levels have keys chosen.
                    boolean sorted = sortComponents.get(0).isSorted();
                    if (!sorted) {
                        setSortOrder(null);
                    } else {
                        List<ProjectSortKey> sortKeys = getSortKeys();
                        setSortOrder(sortKeys);
                    }
                    // Checked values come back as Object[], so each one is cast into a
                    // ProjectSortKey array for setGroupBy.
                    Object[] groupBy = groupByList.getCheckBoxListSelectedValues();
                    ProjectSortKey[] keys = new ProjectSortKey[groupBy.length];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = (ProjectSortKey) groupBy[i];
                    }
                    setGroupBy(keys);
                }

            });

            p.add(panel);
            p.add(okCancelPanel, BorderLayout.SOUTH);

            dialog.getContentPane().add(p);
            dialog.pack();
            // Widen the dialog a little beyond its packed size.
            dialog.setSize(dialog.getWidth() + 50, dialog.getHeight());
        }
        dialog.setVisible(true);
    }

    /**
     * Construct the main UI and return it as a JPanel.
     *
     * @return the main UI
     */
    protected final JPanel buildUI() {
        FormBuilder sortByBuilder = new FormBuilder();
        sortComponents.add(createSortLevel(sortByBuilder, true));
        // Eight more "Then by" levels, each preceded by a separator, giving nine levels in total.
        for (int i = 0; i < 8; i++) {
            sortByBuilder.addSeparator();
            sortComponents.add(createSortLevel(sortByBuilder, false));
        }

        sortByBuilder.nextRow();
        sortByBuilder.addSeparator();
        FormBuilder groupByBuilder = new FormBuilder();
        groupByBuilder.nextRow();
        groupByBuilder.addFirstColumn(groupByBuilder.addLabel("Group by:"));
        groupByList = new CheckBoxList();
        groupByList.setVisibleRowCount(10);
        groupByBuilder.add(new JScrollPane(groupByList));
        groupByBuilder.nextRow();
        JPanel panel = new JPanel(new BorderLayout());

        // The sort levels sit in a borderless scroll pane in the centre, and the group-by list is
        // fixed at the bottom.
        JScrollPane sp = new JScrollPane(sortByBuilder.getPanel());
        sp.setBorder(null);
        panel.add(sp);
        FormBuilder.setToMaxWidth(groupByBuilder, sortByBuilder);
        panel.add(groupByBuilder.getPanel(), BorderLayout.SOUTH);
        return (panel);
    }

    /**
     * Create the column or row sort keys to display in the combo box.
     *
     * @return the column or row sort keys to display in the combo box
     */
    protected abstract List<ProjectSortKey> createComboBoxItems();

    /**
     * Return the sort keys specified in the dialog.
     *
     * @return the sort keys specified in the dialog
     */
    protected List<ProjectSortKey> getSortKeys() {
        // Two passes: the first counts sorted levels to size the array, the second fills it in
        // level order and skips unsorted levels. Levels sorted, unsorted, sorted give a
        // two-element list holding the keys of levels 0 and 2.
        int sortLevelCount = 0;
        for (int j = 0; j < sortComponents.size(); j++) {
            if (sortComponents.get(j).isSorted()) {
                sortLevelCount++;
            }
        }
        ProjectSortKey[] sortKeys = new ProjectSortKey[sortLevelCount];
        int sortLevelIndex = 0;
        for (int j = 0; j < sortComponents.size(); j++) {
            if (sortComponents.get(j).isSorted()) {
                SortOrder sortOrder = sortComponents.get(j).getSortOrder();
                ProjectSortKey sortKey = sortComponents.get(j).getSortKey();
                // The chosen order is written into the key object the level returns, so that key
                // carries its direction into setSortOrder.
                sortKey.setSortOrder(sortOrder);
                sortKeys[sortLevelIndex] = sortKey;
                sortLevelIndex++;
            }
        }
        // The returned list is fixed-size and backed by the array.
        return (Arrays.asList(sortKeys));
    }

    protected abstract void setGroupBy(ProjectSortKey[] groupBy);

    protected abstract void setSortOrder(List<ProjectSortKey> sortKeys);

    /**
     * Add a sort level.
     *
     * @param builder the builder for the main dialog panel
     * @param first   true if this is the first sort level
     * @return the sort level component
     */
    private SortLevelComponent createSortLevel(FormBuilder builder, boolean first) {
        // Each level adds two rows: the key combo box with its label, then a smaller row holding
        // the ascending/descending combo box.
        JComboBox sortKeyComboBox = UIUtil.createComboBox();
        builder.nextRow();
        JLabel sortKeyLabel = builder.addLabel(first ? "Sort by:" : "Then by:");
        builder.addFirstColumn(sortKeyLabel);
        builder.add(sortKeyComboBox);

        builder.nextSmallRow();
        JComboBox sortOrderComboBox = UIUtil.createComboBox(new SortOrder[]{SortOrder.ASCENDING, SortOrder.DESCENDING});
        // The key combo box gets JIDE's type-to-search behaviour.
        SearchableUtils.installSearchable(sortKeyComboBox);

        SortLevelComponent sortLevelComponent = new SortLevelComponent(sortKeyComboBox, sortOrderComboBox);

        builder.addLabel("Order:");
        builder.add(sortOrderComboBox);

        return (sortLevelComponent);
    }

    /**
     * Unsorted placeholder sort key, shown as "(none)".
     */
    protected static class EmptySortKey extends AbstractProjectSortKey {

        /**
         * Shared single instance; the private constructor keeps it the only one.
         */
        public static final EmptySortKey INSTANCE = new EmptySortKey();

        private EmptySortKey() {
            super(SortOrder.UNSORTED);
        }

        /**
         * Returns null for every index, so this key supplies no value to sort by.
         */
        public Comparable<?> getValue(int index) {
            return null;
        }

        @Override
        public String toString() {
            return "(none)";
        }
    }

}
