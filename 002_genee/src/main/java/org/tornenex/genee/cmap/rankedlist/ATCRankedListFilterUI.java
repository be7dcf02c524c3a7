/*
 * Shows a checkbox list of codes above a level combo box and turns the choices into an
 * ATCCodeIndexedFilter. apply saves the checkbox state and records the level before building the
 * filter. cancel puts both controls back to what the last apply, or the constructor, left.
 */
package org.tornenex.genee.cmap.rankedlist;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.tornenex.genee.filter.CheckBoxSelectorComponent;
import org.tornenex.genee.filter.FilterUI;
import org.tornenex.genee.filter.IndexedFilter;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;

public class ATCRankedListFilterUI implements FilterUI {
    private int level;
    private JPanel p;

    /**
     * Items checked at the last apply, or at construction.
     */
    private Set selection;

    private CheckBoxSelectorComponent selectionPanel;
    private JComboBox levelComboBox;

    public ATCRankedListFilterUI(Set<String> values) {
        selectionPanel = new CheckBoxSelectorComponent(values);
        String[] levels = {"(anatomical main group)", "(therapeutic subgroup)",
                "(pharmacological subgroup)", "(chemical subgroup)", "(chemical substance)"};

        FormBuilder formBuilder = new FormBuilder();
        formBuilder.nextRow();
        formBuilder.addLabel("Level:");
        levelComboBox = UIUtil.createComboBox();
        formBuilder.add(levelComboBox);
        // Combo index i - 1 holds level i, so the five items cover levels 1 to 5.
        for (int i = 1; i < 6; i++) {
            String name = "Level " + i + " " + levels[i - 1];
            levelComboBox.addItem(name);
        }
        levelComboBox.setSelectedIndex(0);

        p = new JPanel(new FormLayout("p:g", "p:g, p:g"));
        CellConstraints cc = new CellConstraints();

        p.add(selectionPanel.getComponent(), cc.xy(1, 1));
        p.add(formBuilder.getPanel(), cc.xy(1, 2));

        // Level 1 matches combo index 0, which is selected above, so a cancel before any apply
        // keeps index 0.
        level = 1;
        selection = selectionPanel.getSelectedItems();
    }

    public IndexedFilter apply() {
        // Saving first means a later cancel restores the checkboxes to exactly what this filter
        // was built from.
        selectionPanel.saveState();
        selection = selectionPanel.getSelectedItems();
        // Combo index 0 to 4 becomes level 1 to 5. For example, index 2 gives level 3.
        level = 1 + levelComboBox.getSelectedIndex();

        return new ATCCodeIndexedFilter(selection, level);
    }

    public void cancel() {
        // Restore Level state
        levelComboBox.setSelectedIndex(level - 1);

        // Restore ListSelection state
        selectionPanel.restoreState();
    }

    public String getFilterName() {
        return "ATC Code";
    }

    public Component getUserInterfaceComponent() {
        return p;
    }
}
