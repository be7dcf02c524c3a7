/*
 * Checkbox list of values with a search box, All and None buttons, a selection count label and an
 * "Exclude selection" toggle. The live state is the list's checks plus the exclude flag. saveState
 * copies the effective selection, the exclude flag and the search text into fields, and
 * restoreState puts the checks, flag and text back from them, which lets a caller commit or
 * discard edits. In exclude mode the effective selection is the unchecked values rather than the
 * checked ones.
 */
package org.tornenex.genee.filter;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.CheckBoxList;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.gui.DelimListDataIntelliHints;
import org.tornenex.genee.gui.FilterableListModel;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.GENEEDefaultListCellRenderer;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.LuceneSearchParser;
import org.tornenex.genee.heatmap.QuickListFilter;

public class CheckBoxSelectorComponent {

    private CheckBoxList checkBoxList;
    /**
     * Changes only how the checks are read and labelled; toggling it leaves the checks as they
     * are.
     */
    private boolean exclude = false;
    private JCheckBox excludeCheckBox;
    /**
     * The exclude flag and search text captured by saveState for use by restoreState.
     */
    private boolean excludeSavedState;
    private FilterableListModel filterableListModel;
    private Collection items;
    private JPanel mainPanel;
    /**
     * Fixed at construction from values.size() and used as the label's total.
     */
    private int numberOfItems;
    private QuickListFilter quickFilter;
    private String savedFilterText = "";
    private JPanel selectFromListPanel;
    private JLabel selectionLabel;
    /**
     * Effective selection as of the last saveState, or empty before the first one; it holds
     * unchecked values when it was saved in exclude mode.
     */
    private Set selectedItems = new HashSet();

    public CheckBoxSelectorComponent(Collection values) {

        items = values;
        numberOfItems = items.size();

        filterableListModel = new FilterableListModel();
        if (items != null) {
            filterableListModel.setItems(items);
        }

        checkBoxList = new CheckBoxList(filterableListModel);
        checkBoxList.setCellRenderer(new GENEEDefaultListCellRenderer());
        // All values start unchecked.
        checkBoxList.selectNone();

        selectionLabel = new JLabel(" ");

        // With more than 20 values, the list shows 20 rows and scrolls.
        if (items.size() > 20) {
            checkBoxList.setVisibleRowCount(Math.min(20, items.size()));
        }

        // The All and None buttons call the CheckBoxList's selectAll and selectNone.
        JButton selectAllButton = new JButton("All");
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkBoxList.selectAll();
            }
        });

        JButton selectNoneButton = new JButton("None");
        selectNoneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkBoxList.selectNone();
            }
        });

        JPanel buttonPanel = ButtonBarFactory.buildLeftAlignedBar(new JButton[]{selectAllButton, selectNoneButton});

        quickFilter = new QuickListFilter(checkBoxList.getCheckBoxListSelectionModel(), filterableListModel) {
            @Override
            protected String getSavedSearchKey() {
                return null;
            }
        };

        new DelimListDataIntelliHints(quickFilter.getTextField()) {
            @Override
            public Collection<String> getMatches(String text) {
                // Suggests every value whose text starts with the typed text, sorted. When
                // matching ignores case, both sides are lower-cased, so "ab" matches "ABC" and the
                // original "ABC" is returned.
                boolean caseSensitive = isCaseSensitive();
                // compare both sides in lower case when matching is case-insensitive
                String prefix = caseSensitive ? text : text.toLowerCase();
                List<String> matches = new ArrayList<String>();
                for (Object val : items) {
                    String s = val.toString();
                    String _val = s;
                    if (!caseSensitive) {
                        _val = _val.toLowerCase();
                    }
                    if (_val.startsWith(prefix)) {
                        matches.add(s);
                    }
                }

                Collections.sort(matches);
                return matches;
            }
        };


        selectFromListPanel = new JPanel(new BorderLayout());
        CellConstraints cc = new CellConstraints();

        checkBoxList.setBackground(selectFromListPanel.getBackground());

        selectFromListPanel.add(quickFilter.getComponent(), BorderLayout.NORTH);
        selectFromListPanel.add(UIUtil.createNoBorderScrollPane(checkBoxList), BorderLayout.CENTER);

        // One column with three rows separated by 4px gaps: the buttons, the count label and the
        // exclude checkbox.
        JPanel lowerPanel = new JPanel(new FormLayout("p", "p, 4px, p, 4px, p"));
        lowerPanel.add(buttonPanel, cc.xy(1, 1));
        lowerPanel.add(selectionLabel, cc.xy(1, 3));
        excludeCheckBox = new JCheckBox("Exclude selection", false);
        lowerPanel.add(excludeCheckBox, cc.xy(1, 5));

        excludeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setExclude(excludeCheckBox.isSelected());
            }
        });

        // Keeps the count label in step with every change of checks.
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectionLabel();
            }
        });

        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("Values:");
        formBuilder.getPanel().setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(formBuilder.getPanel(), BorderLayout.NORTH);
        mainPanel.add(selectFromListPanel, BorderLayout.CENTER);
        lowerPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        mainPanel.add(lowerPanel, BorderLayout.SOUTH);

        // Starts as "Selected 0 out of N values", where N is the value count.
        updateSelectionLabel();

    }

    /**
     * Listeners added here are registered on the check model, so toggling exclude does not reach
     * them.
     */
    public void addListSelectionListener(ListSelectionListener l) {
        checkBoxList.getCheckBoxListSelectionModel().addListSelectionListener(l);
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    public LuceneSearchParser.IndexedSearchPredicate getSearchPredicate() {
        return quickFilter.getSearchPredicate();
    }

    public Set getSelectedItems() {
        return selectedItems;
    }

    /**
     * In exclude mode the saved set holds unchecked values, so the checks become every value minus
     * that set. For example, values a, b and c saved as {c} check a and b.
     */
    public void restoreState() {
        exclude = excludeSavedState;
        excludeCheckBox.setSelected(exclude);
        quickFilter.setSearchText(savedFilterText);
        Object[] toCheck = selectedItems.toArray();
        if (exclude) {
            Set checked = new HashSet(items);
            checked.removeAll(selectedItems);
            toCheck = checked.toArray();
        }
        checkBoxList.setSelectedObjects(toCheck);
    }

    /**
     * Stores the effective selection read now (the unchecked values when exclude is on), together
     * with the flag and search text, so restoreState can rebuild the same view.
     */
    public void saveState() {
        selectedItems = exclude ?
                UIUtil.getUnselectedValues(checkBoxList.getCheckBoxListSelectionModel(), filterableListModel) :
                UIUtil.getSelectedValues(checkBoxList.getCheckBoxListSelectionModel(), filterableListModel);
        excludeSavedState = exclude;
        savedFilterText = quickFilter.getTextField().getText();
    }

    /**
     * Uses the same calculation as saveState but returns the live effective selection without
     * storing anything.
     */
    public Set getSelection() {
        return exclude ?
                UIUtil.getUnselectedValues(checkBoxList.getCheckBoxListSelectionModel(), filterableListModel) :
                UIUtil.getSelectedValues(checkBoxList.getCheckBoxListSelectionModel(), filterableListModel);

    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
        updateSelectionLabel();
    }

    /**
     * Turns exclude off and clears the search text, then checks each given value found in the
     * model. Values not found are skipped, and checks already set are kept because indices are
     * only added.
     */
    public void setSelectedItems(Collection items) {

        excludeCheckBox.setSelected(false);
        exclude = false;
        updateSelectionLabel();
        // Batching the additions under valueIsAdjusting lets listeners treat them as one change.
        checkBoxList.getCheckBoxListSelectionModel().setValueIsAdjusting(true);
        quickFilter.setSearchText("");

        // Maps each model element to its index so each given value is looked up once instead of
        // scanning the list.
        Map<Object, Integer> valueToIndex = new HashMap<Object, Integer>();
        int cc = filterableListModel.getSize();
        for (int i = 0; i < cc; i++) {
            valueToIndex.put(filterableListModel.getElementAt(i), i);
        }

        for (Object item : items) {
            Integer index = valueToIndex.get(item);
            if (index != null) {
                checkBoxList.getCheckBoxListSelectionModel().addSelectionInterval(index, index);
            }
        }

        checkBoxList.getCheckBoxListSelectionModel().setValueIsAdjusting(false);

    }

    private void updateSelectionLabel() {
        // The count is of checked boxes in both modes; only the leading word changes, as in
        // "Excluded 3 out of 10 values".
        selectionLabel.setText((exclude ? "Excluded " : "Selected ") + checkBoxList.getCheckBoxListSelectedIndices().length + " out of " + numberOfItems + " values");
    }

}
