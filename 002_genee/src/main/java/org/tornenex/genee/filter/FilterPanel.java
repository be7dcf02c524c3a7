/*
 * Builds the Swing editor for a project's row filter: a north pair of radio buttons choosing AND
 * or OR, a center stack of collapsible panes with one per metadata column filter, and a south
 * combo box that adds column filters. Every pane feeds the single CombinedFilter stored on the
 * project. On construction an existing CombinedFilter is reused and each restorable child gets a
 * pane; otherwise a new one is installed on the project. Each pane holds one filter at a time and
 * swaps it in and out of the combined filter when its tab changes or it is deleted.
 */
package org.tornenex.genee.filter;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornenex.genee.gui.ButtonGroupHelper;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.Vector;

public class FilterPanel {

    private AddFilterControl addFilterPanel;
    private FormBuilder andOrBuilder;
    private CollapsiblePanes collapsiblePanes;
    private CombinedFilter combinedFilter;
    private Project project;

    public FilterPanel(final Project project) {
        this.project = project;

        collapsiblePanes = new CollapsiblePanes();
        collapsiblePanes.setGap(0);
        collapsiblePanes.setBackground(UIManager.getColor("Panel.background"));
        collapsiblePanes.addExpansion();

        andOrBuilder = new FormBuilder();

        ButtonGroupHelper buttonGroupHelper = new ButtonGroupHelper();

        final JRadioButton andButton = buttonGroupHelper.createRadioButton("Require rows to pass all filters");
        // OR starts selected to match the CombinedFilter default; a restored AND state is applied
        // further down.
        final JRadioButton orButton = buttonGroupHelper.createRadioButton("Require rows to pass at least one filter", true);

        // One listener serves both buttons and reads combinedFilter only at click time, which is
        // why it can be built before that field is assigned.
        ActionListener andOrListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                combinedFilter.setAndFilter(e.getSource() == andButton);
            }
        };

        andButton.addActionListener(andOrListener);
        orButton.addActionListener(andOrListener);

        andOrBuilder.nextRow();
        andOrBuilder.addFirstColumn(orButton);
        andOrBuilder.add(andButton);

        addFilterPanel = new AddFilterControl();

        Filter filter = project.getRowFilter();

        if (filter instanceof CombinedFilter) {
            combinedFilter = (CombinedFilter) filter;
            // Copied because building a pane removes and re-adds filters in combinedFilter, and
            // doing that while iterating the live list would throw
            // ConcurrentModificationException.
            List<Filter> filters = new ArrayList(combinedFilter.getFilters());

            for (Filter f : filters) {
                // Only metadata filters whose column still exists in the original dataset's row
                // metadata get a pane; other children stay in combinedFilter with no pane to edit
                // them.
                if (f instanceof Filters.AbstractDatasetMetadataFilter) {
                    Filters.AbstractDatasetMetadataFilter f2 = (Filters.AbstractDatasetMetadataFilter) f;
                    Vector vector = project.getOriginalDataset().getRowMetadata().get(f2.getMetadataColumnName());
                    if (vector != null) {
                        // The pane adds itself to collapsiblePanes, so the instance need not be
                        // kept here.
                        new FilterCollapsiblePane(vector, f);
                    }
                } else {
                    System.out.println(f.getClass());
                }
            }
            // Selecting one button of the group clears the other; setSelected fires no action
            // event, so setAndFilter is not called again.
            andButton.setSelected(combinedFilter.isAndFilter());
        } else {
            combinedFilter = new CombinedFilter();
            // Stored on the project so the panes' later edits reach the filter it uses.
            project.setRowFilter(combinedFilter);
        }
    }

    public void rebuild() {
        // Called when the window is reopened, so the combo box lists the current metadata columns.
        addFilterPanel.rebuild();

    }

    public Component getCenter() {
        return collapsiblePanes;
    }

    public Filter getFilter() {
        return combinedFilter;
    }

    public Component getNorth() {
        return andOrBuilder.getPanel();
    }

    public Component getSouth() {
        return addFilterPanel;
    }

    private class AddFilterControl extends JPanel {

        /**
         * Lists the row metadata column names; picking one opens a new pane for that column.
         */
        private JComboBox fieldChooser = UIUtil.createComboBox();
        private JLabel selectLabel;

        public AddFilterControl() {

            fieldChooser.setSelectedIndex(-1);
            fieldChooser.setOpaque(false);

            selectLabel = new JLabel("Add a filter: ");

            JPanel fieldPanel = new JPanel();
            fieldPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            fieldPanel.setLayout(new GridBagLayout());
            fieldPanel.add(selectLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            fieldPanel.add(fieldChooser, new GridBagConstraints(1, 0, 1, 1, 1d, 0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            fieldPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 1, 2, 1, 1d, 1d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            fieldChooser.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() != ItemEvent.SELECTED) return;

                    // Index 0 is the blank placeholder added by rebuild, so choosing it adds
                    // nothing.
                    if (fieldChooser.getSelectedIndex() > 0) {
                        String field = (String) fieldChooser.getSelectedItem();
                        addFilter(field);
                    }
                }
            });

            setLayout(new FlowLayout(FlowLayout.LEADING));
            add(fieldPanel);
            rebuild();

        }

        public void addFilter(String field) {

            // Passing no existing filter makes the pane build default filters for the column.
            Vector vector = project.getOriginalDataset().getRowMetadata().get(field);
            new FilterCollapsiblePane(vector, null);
        }

        /**
         * Refills the combo box with the current row metadata names.
         */
        private void rebuild() {

            fieldChooser.removeAllItems();
            // The blank entry goes first so that the first-item selection a combo box makes when
            // an empty list gets its first item lands on the placeholder, which the listener
            // ignores.
            fieldChooser.addItem("");
            for (String name : MetadataUtil.getNames(project.getOriginalDataset().getRowMetadata())) {
                fieldChooser.addItem(name);
            }
        }
    }

    /**
     * One pane per metadata column; its filter field always holds the filter it currently has
     * registered in combinedFilter.
     */
    private class FilterCollapsiblePane extends CollapsiblePane {

        private Filter filter;
        private JPanel panel;
        private Vector vector;

        private FilterCollapsiblePane(Vector vector, Filter existingFilter) {
            // The pane is titled with the column name.
            super(vector.getName());

            this.vector = vector;

            panel = new JPanel();
            panel.setLayout(new FlowLayout(FlowLayout.LEFT));
            panel.setOpaque(false);

            JButton deleteButton = new JButton(IconManager.loadIcon("16x16/14763.delete.gif"));
            deleteButton.setToolTipText("Delete");

            final JCheckBox enabledCheckBox = new JCheckBox("Enabled", true);

            ActionListener deleteActionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Disabled before removal, then the pane leaves the stack and its filter
                    // leaves combinedFilter, which fires a change event.
                    filter.setEnabled(false);
                    collapsiblePanes.remove(FilterCollapsiblePane.this);
                    collapsiblePanes.revalidate();
                    combinedFilter.remove(filter);

                }
            };

            enabledCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // Toggles only the filter the pane holds at this moment.
                    filter.setEnabled(enabledCheckBox.isSelected());

                }
            });

            deleteButton.addActionListener(deleteActionListener);
            panel.add(enabledCheckBox);
            panel.add(deleteButton);

            setTitleComponent(panel);
            setTitleLabelGap(0);
            setSteps(1);
            rebuildUI(existingFilter);
            // The pane adds itself to the shared stack, so callers only construct it.
            collapsiblePanes.add(FilterCollapsiblePane.this);
        }

        private void rebuildUI(Filter existingFilter) {

            // Removes the filter this pane added before, if any, and a restored filter that is
            // already in combinedFilter. On the first call filter is still null.
            combinedFilter.remove(filter);
            combinedFilter.remove(existingFilter);

            // Numeric columns get Range and Top tabs; any other column gets a set list.
            if (IOUtil.isNumber(vector.getColumnClass())) {

                final JTabbedPane tabbedPane = new JTabbedPane();

                // Both tab filters are built even when restoring; an existing filter replaces only
                // the default of the matching tab.
                Filters.RangeFilter rangeFilter = new Filters.RangeFilter(vector.getName());
                RangeFilterComponent rangeFilterComponent = new RangeFilterComponent(
                        (existingFilter instanceof Filters.RangeFilter ? (Filters.RangeFilter) existingFilter : rangeFilter));
                tabbedPane.addTab("Range", rangeFilterComponent);

                Filters.TopFilter topFilter = new Filters.TopFilter();
                topFilter.setMetadataColumnName(vector.getName());
                TopFilterComponent topFilterComponent = new TopFilterComponent(
                        (existingFilter instanceof Filters.TopFilter ? (Filters.TopFilter) existingFilter : topFilter));

                tabbedPane.addTab("Top", topFilterComponent);

                // Select the Top N tab if we are restoring from an existing filter
                if (existingFilter instanceof Filters.TopFilter) {
                    // Index 1 is the Top tab, the second one added.
                    tabbedPane.setSelectedIndex(1);
                }

                // The initial filter is the selected tab's, which is Range unless a TopFilter is
                // being restored.
                FilterComponent selection = (FilterComponent) tabbedPane.getSelectedComponent();
                filter = selection.getFilter();

                setContentPane(tabbedPane);

                // On a tab switch the old filter leaves combinedFilter and the new tab's filter
                // joins it, so only the visible tab's filter takes part in row filtering.
                tabbedPane.addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        FilterComponent selection = (FilterComponent) tabbedPane.getSelectedComponent();
                        combinedFilter.remove(filter);
                        filter = selection.getFilter();
                        combinedFilter.add(filter);
                    }
                });

            } else {

                ListFilterComponent listComponent = new ListFilterComponent(vector,
                        (existingFilter instanceof Filters.SetFilter ? (Filters.SetFilter) existingFilter : new Filters.SetFilter(vector.getName())));
                filter = listComponent.getFilter();
                // Fails here with a clear message instead of later inside combinedFilter.add.
                if (filter == null) {
                    throw new NullPointerException("Filter is null");
                }
                setContentPane(listComponent.getComponent());
            }

            // Registers the chosen filter, which fires a change event on the combined filter.
            combinedFilter.add(filter);
            revalidate();
        }
    }
}
