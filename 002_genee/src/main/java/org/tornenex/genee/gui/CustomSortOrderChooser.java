/*
 * Shows a modal window listing the distinct values of one vector and lets the user put them in a
 * custom order that becomes the vector's comparator. A checkbox switches between a comparator
 * built from the list order and the default comparator for the vector's column class, and the list
 * is enabled only while it is checked. Every change replaces the vector's comparator and then
 * hands the project its current row or column sort keys again.
 */
package org.tornenex.genee.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Comparators;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.VectorUtil;

public class CustomSortOrderChooser {

    private JList list;
    /**
     * The scroll pane around the list and buttons; it is enabled or disabled as a whole and is
     * what getComponent returns.
     */
    private JScrollPane sp;
    private Vector vector;
    private Project project;
    /**
     * Chooses whether notifyChanged re-applies the row or the column sort keys.
     */
    private boolean rows;

    public CustomSortOrderChooser(final Project project, final boolean rows, Vector v) {
        this.project = project;
        this.rows = rows;

        this.vector = v;

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        list = new JList(new DefaultListModel());
        JPanel btnPanel = createMoveUpDownPanel();
        // With no constraint the list's scroll pane goes in BorderLayout's center, and the buttons
        // go to its west.
        p.add(UIUtil.createNoBorderScrollPane(list));
        p.add(btnPanel, BorderLayout.WEST);
        // Starts checked only when the vector already uses a CustomSortOrderComparator.
        final JCheckBox customSortOrderCheckBox = new JCheckBox("Custom sort order", v.getComparator() instanceof Comparators.CustomSortOrderComparator);
        customSortOrderCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This listener reads sp, which is assigned a few lines below; it only runs on a
                // click, after the constructor has set it.
                UIUtil.setChildrenEnabledRecursively(sp, customSortOrderCheckBox.isSelected());
                if (customSortOrderCheckBox.isSelected()) {
                    setCustomComparator();
                } else {
                    setDefaultComparator();
                }
            }
        });
        sp = UIUtil.createNoBorderScrollPane(p);
        UIUtil.setChildrenEnabledRecursively(sp, customSortOrderCheckBox.isSelected());
        // Fills the list in the vector's current comparator order.
        setVector(v);
        GENEEWindow window = Application.getWindowManager().createInputWindow(v.getName() + " custom sort order", null);
        ((Dialog) window).setModal(true);
        window.getContentPane().add(sp);
        window.getContentPane().add(customSortOrderCheckBox, BorderLayout.NORTH);
        window.pack();
        // The width is at least 300 pixels; the packed height is kept.
        window.setSize(Math.max(window.getWidth(), 300), window.getHeight());
        // With the window modal, setVisible(true) blocks until the window is closed, so the
        // constructor does not return before then.
        window.setVisible(true);
    }

    public Component getComponent() {
        return sp;
    }

    /**
     * The list's current top-to-bottom order is handed to the comparator as the sort order.
     */
    public void setCustomComparator() {
        vector.setComparator(new Comparators.CustomSortOrderComparator(Arrays.asList(((DefaultListModel) list.getModel()).toArray())));
        notifyChanged();
    }

    /**
     * Swaps in the default comparator for the vector's column class; the list keeps its order, so
     * checking the box again restores it.
     */
    public void setDefaultComparator() {
        vector.setComparator(VectorUtil.getDefaultComparator(vector.getColumnClass()));
        notifyChanged();
    }

    /**
     * Lists each distinct value once. With a comparator, that comparator orders the list; without
     * one, a TreeSet applies natural ordering, which needs mutually comparable, non-null values.
     * The list gets a fresh model, so its selection is cleared.
     */
    public void setVector(Vector vector) {
        this.vector = vector;
        final Set<Object> values = VectorUtil.getValues(vector);
        final Iterable<Object> iterable;
        if (vector.getComparator() != null) {
            Object[] array = values.toArray();
            Arrays.sort(array, vector.getComparator());
            iterable = Arrays.asList(array);
        } else {
            iterable = new TreeSet<Object>(values);
        }
        DefaultListModel model = new DefaultListModel();
        for (Object obj : iterable) {
            model.addElement(obj);
        }
        list.setModel(model);
    }

    /**
     * Passes the project's own current row or column sort keys straight back; only the vector's
     * comparator has changed in between.
     */
    protected void notifyChanged() {
        if (rows) {
            project.setRowSortOrder(project.getRowSortKeys());
        } else {
            project.setColumnSortOrder(project.getColumnSortKeys());
        }
    }

    /**
     * Builds the four move buttons, which share one listener and are stacked in a single column.
     */
    private JPanel createMoveUpDownPanel() {
        final CellConstraints cc = new CellConstraints();
        final JButton moveUpButton = new JButton(new ImageIcon(getClass().getResource("/com/jidesoft/list/icons/moveUp.png")));
        moveUpButton.setToolTipText("Move the selected items up");
        final JButton moveDownButton = new JButton(new ImageIcon(getClass().getResource("/com/jidesoft/list/icons/moveDown.png")));
        moveDownButton.setToolTipText("Move the selected items down");
        final JButton moveToTopButton = new JButton(new ImageIcon(getClass().getResource("/com/jidesoft/list/icons/moveToTop.png")));
        moveToTopButton.setToolTipText("Move the selected items to the top");
        final JButton moveToBottomButton = new JButton(new ImageIcon(getClass().getResource("/com/jidesoft/list/icons/moveToBottom.png")));
        moveToBottomButton.setToolTipText("Move the selected items to the bottom");
        ActionListener l = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DefaultListModel model = (DefaultListModel) list.getModel();
                // Nothing happens with no selection. The selected values are saved before moving
                // so they can be reselected by equality afterwards.
                int[] selected = list.getSelectedIndices();
                if (selected == null || selected.length == 0) {
                    return;
                }
                final Object[] values = list.getSelectedValues();
                if (e.getSource() == moveDownButton) {
                    // walk backwards so adjacent selected items don't swap with each other
                    int limit = model.size() - 1;
                    // limit is the lowest index still pinned to the bottom. With 5 items and
                    // indices 2, 3, 4 selected, each equals the limit in turn as it drops to 1, so
                    // none move; with 1 and 3 selected, 3 goes to 4, then 1 goes to 2.
                    for (int k = selected.length - 1; k >= 0; k--) {
                        int idx = selected[k];
                        if (idx < limit) {
                            Object obj = model.remove(idx);
                            model.add(idx + 1, obj);
                        } else {
                            limit--;
                        }
                    }
                } else if (e.getSource() == moveUpButton) {
                    // Mirror of moving down, with limit counting the items pinned at the top: with
                    // 0, 1 and 3 selected, the first two stay and 3 moves to 2.
                    int limit = 0;
                    for (int idx : selected) {
                        if (idx > limit) {
                            Object obj = model.remove(idx);
                            model.add(idx - 1, obj);
                        } else {
                            limit++;
                        }
                    }
                } else if (e.getSource() == moveToTopButton) {
                    // the selected items keep their relative order at the top
                    int top = 0;
                    // Indices are ascending, so a removal followed by an insert at top leaves
                    // later indices valid: with 2 and 4 selected, 2 goes to 0 and the item at 4 is
                    // still at 4.
                    for (int idx : selected) {
                        Object obj = model.remove(idx);
                        model.add(top++, obj);
                    }
                } else if (e.getSource() == moveToBottomButton) {
                    // each removal shifts the remaining selected indices down by one
                    int removed = 0;
                    // With 5 items and indices 1 and 3 selected, the first is removed at 1 and
                    // appended; the second is then found at 3 - 1 = 2 and appended after it,
                    // keeping their order.
                    for (int idx : selected) {
                        Object obj = model.remove(idx - removed);
                        model.add(model.getSize(), obj);
                        removed++;
                    }
                }
                // Every move immediately installs the new order as the vector's comparator and
                // re-applies the sort keys.
                setCustomComparator();
                // The selection is rebuilt inside one adjusting batch, and each saved value gets
                // the first list index holding an equal element.
                list.getSelectionModel().setValueIsAdjusting(true);
                list.getSelectionModel().clearSelection();
                for (Object value : values) {
                    ListModel dm = list.getModel();
                    int c = dm.getSize();
                    for (int i = 0; i < c; i++) {
                        if (value.equals(dm.getElementAt(i))) {
                            list.getSelectionModel().addSelectionInterval(i, i);
                            break;
                        }
                    }
                }
                list.getSelectionModel().setValueIsAdjusting(false);
            }
        };
        moveToTopButton.addActionListener(l);
        moveToBottomButton.addActionListener(l);
        moveUpButton.addActionListener(l);
        moveDownButton.addActionListener(l);
        // The buttons sit in column 1 beside a 2px column, on rows 2, 4, 6 and 8, with 15px and
        // 5px spacer rows around them.
        JPanel panel = new JPanel(new FormLayout("left:p:none, 2px", "15px, p:none, 5px, p:none, 15px, p:none, 5px, p:none, 15px"));
        panel.add(moveToTopButton, cc.xy(1, 2));
        panel.add(moveUpButton, cc.xy(1, 4));
        panel.add(moveDownButton, cc.xy(1, 6));
        panel.add(moveToBottomButton, cc.xy(1, 8));
        return panel;
    }
}
