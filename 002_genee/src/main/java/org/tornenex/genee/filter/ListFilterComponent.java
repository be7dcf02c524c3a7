package org.tornenex.genee.filter;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

/**
 * The filter pane of a non-numeric column: a check box list of the column's distinct values. The
 * checked values (or, with "Exclude selection", the unchecked ones) form the SetFilter's set; no
 * checked value leaves the filter empty.
 */
public class ListFilterComponent implements FilterComponent {

    private Filters.SetFilter filter;
    private CheckBoxSelectorComponent selector;

    public ListFilterComponent(Vector vector, Filters.SetFilter filter) {
        this.filter = filter;
        selector = new CheckBoxSelectorComponent(VectorUtil.getValues(vector)) {
            @Override
            public void setExclude(boolean exclude) {
                super.setExclude(exclude);
                update();
            }
        };
        if (filter.getSet() != null) {
            selector.setSelectedItems(filter.getSet());
        }
        selector.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    update();
                }
            }
        });
    }

    private void update() {
        Set selection = selector.getSelection();
        filter.setSet(selection.isEmpty() ? null : new HashSet(selection));
        filter.fireFilterChanged();
    }

    public JComponent getComponent() {
        return selector.getComponent();
    }

    public Filter getFilter() {
        return filter;
    }
}
