package org.tornenex.genee.cmap.rankedlist;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToolBar;

/**
 * Tool bar of a ranked list view: the column-metadata field that names the lists, and whether the
 * lists follow the project's column selection.
 */
public class RankedListToolBar extends JToolBar {

    public RankedListToolBar(final RankedListController controller) {
        setFloatable(false);
        if (controller.getLabelByChoices().size() > 0) {
            final JComboBox labelByComboBox = new JComboBox(controller.getLabelByChoices().toArray());
            labelByComboBox.setSelectedItem(controller.getLabelBy());
            labelByComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    controller.setLabelBy((String) labelByComboBox.getSelectedItem());
                }
            });
            add(new JLabel("Label by: "));
            add(labelByComboBox);
            addSeparator();
        }
        final JCheckBox syncCheckBox = new JCheckBox("Sync with selection", controller.isSyncSelection());
        syncCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                controller.setSyncSelection(syncCheckBox.isSelected());
            }
        });
        add(syncCheckBox);
    }
}
