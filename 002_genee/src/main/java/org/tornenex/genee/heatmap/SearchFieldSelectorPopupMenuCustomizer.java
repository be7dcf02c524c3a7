package org.tornenex.genee.heatmap;

import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A helper class for creating the settings popup menu for the quick filter/search fields.
 */
public class SearchFieldSelectorPopupMenuCustomizer {

    /**
     * Creates a new instance with the given configuration
     * @param menu a {@link JPopupMenu}
     * @param  filterColumnNames the names for the data columns
     * @param menuActionListener an {@link java.awt.event.ActionListener} to attach to the menu items
     * @param selectedFilterColumnName the selected data column
     */
    public SearchFieldSelectorPopupMenuCustomizer(JPopupMenu menu, Collection<String> filterColumnNames, ActionListener menuActionListener, String selectedFilterColumnName) {
        // Always add column filter selection...
        final ButtonGroup buttonGroup = new ButtonGroup();
        final JRadioButtonMenuItem allColumns = new JRadioButtonMenuItem("All");
        // "All" is selected when the name is null or "All". A name found nowhere in the menu
        // leaves no item selected.
        if ("All".equals(selectedFilterColumnName) || (selectedFilterColumnName == null)) {
            allColumns.setSelected(true);
        }
        buttonGroup.add(allColumns);
        menu.add(allColumns);

        allColumns.addActionListener(menuActionListener);

        // The ButtonGroup allows only one selected item, so a data column literally named "All"
        // would take the selection from the "All" item.
        for (String name : filterColumnNames) {
            final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(name);
            if (name.equals(selectedFilterColumnName)) {
                menuItem.setSelected(true);
            }
            menu.add(menuItem);

            // Every item shares one listener, which has to tell the items apart by the event
            // source or its text.
            menuItem.addActionListener(menuActionListener);

            buttonGroup.add(menuItem);
        }

        // The separator comes last, so callers can add more items below the column choices.
        menu.add(new JPopupMenu.Separator());
    }
}
