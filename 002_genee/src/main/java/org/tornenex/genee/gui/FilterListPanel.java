/*
 * Shows a scrollable check-box list of values with a quick filter field and All/None buttons in
 * its column header. The values are sorted with the given comparator and start out checked.
 * Callers read the checked values and follow changes to them through the list's check-box
 * selection model rather than its ordinary row selection.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.SearchableUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionListener;

import org.tornenex.genee.heatmap.QuickListFilter;

public class FilterListPanel extends JPanel {
    private FilterableListModel rowSpaceModel;
    private CheckBoxList rowSpaceList;

    public FilterListPanel(Comparator c) {
        this(null, c);
    }

    public FilterListPanel(Object[] values, Comparator c) {
        // Sorts the caller's array in place before copying it into the model.
        if (values != null) Arrays.sort(values, c);
        rowSpaceModel = new FilterableListModel();
        if (values != null) {
            for (Object value : values) {
                rowSpaceModel.addElement(value);
            }
        }
        JPanel quickSearchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        rowSpaceList = new CheckBoxList(rowSpaceModel) {
            @Override
            public Dimension getPreferredSize() {
                Dimension size = super.getPreferredSize();
                // Only the width is fixed, at 250 pixels; the height still follows the rows.
                size.width = 250;
                return size;
            }
        };
        QuickListFilter filterField = new QuickListFilter(rowSpaceList.getCheckBoxListSelectionModel(), rowSpaceModel) {
            @Override
            protected String getSavedSearchKey() {
                return null;
            }
        };
        quickSearchPanel.add(filterField);
        // Checks every row present when the panel is built.
        rowSpaceList.getCheckBoxListSelectionModel().addSelectionInterval(0, rowSpaceList.getModel().getSize() - 1);
        // Adds type-to-search on the list itself, separate from the filter field above it.
        SearchableUtils.installSearchable(rowSpaceList);

        JPanel selectPanel = new JPanel();
        JButton selectAll = new JButton("All");
        selectAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Uses the model's current size, so rows added after construction are checked too.
                rowSpaceList.getCheckBoxListSelectionModel().addSelectionInterval(0, rowSpaceList.getModel().getSize() - 1);
            }
        });
        rowSpaceList.setVisibleRowCount(10);
        selectPanel.add(selectAll);

        JButton selectNone = new JButton("None");
        selectNone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rowSpaceList.getCheckBoxListSelectionModel().clearSelection();
            }
        });
        selectPanel.add(selectNone);

        // The filter and the buttons sit in the column header, so they stay visible while the rows
        // scroll.
        JScrollPane sp = new JScrollPane(rowSpaceList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JPanel topPanel = new JPanel(new FormLayout("pref:g", "pref:g, pref:g"));
        CellConstraints cc = new CellConstraints();
        topPanel.add(quickSearchPanel, cc.xy(1, 1));
        topPanel.add(selectPanel, cc.xy(1, 2));
        sp.setColumnHeaderView(topPanel);
        setLayout(new BorderLayout());
        add(sp);
    }

    public void addElement(Object value) {
        rowSpaceModel.addElement(value);
    }

    /**
     * Listeners hear changes to the check boxes, not to the highlighted row.
     */
    public void addListSelectionListener(ListSelectionListener l) {
        rowSpaceList.getCheckBoxListSelectionModel().addListSelectionListener(l);
    }

    /**
     * Returns the checked values, which need not match the highlighted rows.
     */
    public Object[] getCheckBoxListSelectedValues() {
        return rowSpaceList.getCheckBoxListSelectedValues();
    }

    public void removeListSelectionListener(ListSelectionListener l) {
        rowSpaceList.getCheckBoxListSelectionModel().removeListSelectionListener(l);
    }
}
